// Stand-in for Confluence's Macro: only the members the plugins call.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {

  enum BodyType { NONE }

  enum OutputType { BLOCK }

  String execute(Map<String, String> parameters, String body, ConversionContext conversionContext);

  BodyType getBodyType();

  OutputType getOutputType();
}

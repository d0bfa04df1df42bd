// Stand-in for Confluence's RenderingException: only the members the plugins call.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {

  public RenderingException(Throwable cause) {
    super(cause);
  }
}

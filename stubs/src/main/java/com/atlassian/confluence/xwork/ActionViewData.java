// Stand-in for Confluence's ActionViewData (xwork): only the members the plugins call.
package com.atlassian.confluence.xwork;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an action getter whose value the view reads. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionViewData {
}

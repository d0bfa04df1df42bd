// Stand-in for Confluence's HtmlUtil: only the members the plugins call.
package com.atlassian.confluence.util;

public final class HtmlUtil {

  private HtmlUtil() {
  }

  /** Replaces the characters that are special in HTML by their entities; null stays null. */
  public static String htmlEncode(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '>' -> out.append("&gt;");
        case '"' -> out.append("&quot;");
        case '\'' -> out.append("&#39;");
        default -> out.append(c);
      }
    }
    return out.toString();
  }
}

// Stand-in for part of Confluence's host: the request being served on this thread
// (filled by the host's login filter; MacroUtils.defaultVelocityContext reads it).
package standin.host;

import jakarta.servlet.http.HttpServletRequest;

public final class CurrentRequest {

  private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

  private CurrentRequest() {
  }

  public static HttpServletRequest get() {
    return REQUEST.get();
  }

  static void set(HttpServletRequest request) {
    if (request == null) {
      REQUEST.remove();
    } else {
      REQUEST.set(request);
    }
  }
}

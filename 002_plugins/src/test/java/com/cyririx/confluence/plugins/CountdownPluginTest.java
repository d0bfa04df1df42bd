/*
 * Starts one StandInHost for the whole class and loads the plugin's compiled classes from where
 * CountdownMacro was loaded. The tests then call the host's page view, the countdown REST resource
 * and the configuration servlet over HTTP as different users. send builds every request, adding a
 * JSON body and Basic credentials only when they are given. All tests share the host and its
 * seeded content, and it is stopped after the last test.
 */
package com.cyririx.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** The countdown plugin's jobs, driven over HTTP against the stand-in Confluence. */
class CountdownPluginTest {

  /** The seeded page that holds a countdown macro. */
  private static final long COUNTDOWN_PAGE = 1002;

  private static StandInHost host;
  private static final HttpClient http = HttpClient.newHttpClient();

  @BeforeAll
  static void startHost() throws Exception {
    // The code-source location of CountdownMacro is the directory or jar it was loaded from, so
    // the host gets the classes under test.
    Path classes = Path.of(CountdownMacro.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    // Each run gets a new temp directory, and every request is built on host.baseUrl() rather than
    // a fixed address.
    host = StandInHost.start(0, null, Files.createTempDirectory("countdown-test"), List.of(classes));
  }

  @AfterAll
  static void stopHost() {
    host.stop();
  }

  private static HttpResponse<String> send(String method, String path, String user, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
        .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    if (json != null) {
      request.header("Content-Type", "application/json");
    }
    if (user != null) {
      // Each user's password is taken to be its own name, as in admin:admin.
      String credentials = user + ":" + user;
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void pageViewRendersTheMacroOnItsUnlicensedPath() throws Exception {
    // Page 1002 holds the macro. Without a licence the rendered page shows the unlicensed message,
    // and the raw storage tag must not appear in the HTML.
    HttpResponse<String> page = send("GET", "/pages/viewpage.action?pageId=" + COUNTDOWN_PAGE, "user1", null);

    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("The countdown macro is not licensed."), page.body());
    assertFalse(page.body().contains("ac:structured-macro"));
  }

  @Test
  void configurationRestIsForSystemAdministratorsAndRejectsAWrongKeyAfterStoringIt() throws Exception {
    // A non-administrator and an anonymous caller both get 401 from the REST resource, where the
    // config servlet below answers anonymous callers with a redirect.
    assertEquals(401, send("GET", "/rest/countdown/1.0/", "user1", null).statusCode());
    assertEquals(401, send("PUT", "/rest/countdown/1.0/", null, "{\"key\":\"x\"}").statusCode());

    HttpResponse<String> put = send("PUT", "/rest/countdown/1.0/", "admin",
        "{\"name\":\"Example Ltd\",\"type\":\"COMMERCIAL\",\"key\":\"not-the-key\",\"count\":25}");
    // The wrong key fails with 500 and a plain message, yet the GET that follows returns the key
    // and the count, so the values are stored even though the check fails.
    assertEquals(500, put.statusCode());
    assertEquals("The licence key is not valid.", put.body());

    HttpResponse<String> get = send("GET", "/rest/countdown/1.0/", "admin", null);
    assertEquals(200, get.statusCode());
    assertTrue(get.body().contains("\"key\":\"not-the-key\""), get.body());
    assertTrue(get.body().contains("\"count\":25"), get.body());
  }

  @Test
  void configurationPageIsShownToTheAdministratorAndSendsOthersToLogin() throws Exception {
    HttpResponse<String> admin = send("GET", "/plugins/servlet/countdown/config", "admin", null);
    assertEquals(200, admin.statusCode());
    assertTrue(admin.body().contains("Countdown licence configuration"), admin.body());

    HttpResponse<String> anonymous = send("GET", "/plugins/servlet/countdown/config", null, null);
    assertEquals(302, anonymous.statusCode());
    // The redirect is an absolute URL on the host's base address.
    assertTrue(anonymous.headers().firstValue("Location").orElse("").startsWith(host.baseUrl() + "/login.action"));
  }
}

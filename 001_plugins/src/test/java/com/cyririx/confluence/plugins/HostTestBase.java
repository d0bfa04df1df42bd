/*
 * Starts one host per test class in startHost and stops it in stopHost, and gives subclasses two
 * ways in: from inside the plugin (bean, call, runJob) or over HTTP. Every HTTP helper ends in
 * send, which adds the content type and Basic credentials. All helpers read the shared static host
 * field, so they work only between BeforeAll and AfterAll of the class.
 */
package com.cyririx.confluence.plugins;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;

import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.cyririx.confluence.plugins.config.AttachmentCheckerConfig;

import standin.host.StandInHost;

/**
 * Starts the stand-in Confluence with this plugin's classes on a free port, once per test class,
 * and drives it over HTTP as a user would. Seeded users log in with their name as password.
 */
public abstract class HostTestBase {

    public static final String PLUGIN_KEY = "com.cyririx.confluence.plugins.AttachmentChecker4CONF";
    public static final String REST = "/rest/attachment-checker/1.0";

    protected static StandInHost host;
    /**
     * One client serves all tests. Redirects are not followed, so a test sees a redirect answer's
     * own status and headers, not the page it points to.
     */
    private static final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** On a test class: its host is the first of these cluster nodes instead of one node. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ClusterNodes {
        String[] value();
    }

    @BeforeAll
    static void startHost(TestInfo test) throws Exception {
        // The plugin's classes are found at the code source location of AttachmentCheckerConfig,
        // the directory or jar it was loaded from, and handed to the host as the plugin's class
        // path.
        Path classes = Path.of(AttachmentCheckerConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // A test class without ClusterNodes passes an empty node list, so its host is a single
        // node.
        ClusterNodes nodes = test.getTestClass().orElseThrow().getAnnotation(ClusterNodes.class);
        host = StandInHost.start(0, null, Files.createTempDirectory("acc-test"), List.of(classes),
                nodes == null ? List.of() : List.of(nodes.value()));
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    protected static <T> T bean(Class<T> type) {
        // Looks the bean up by the test's own Class object, so it suits types the test and the
        // plugin share; for the plugin's own classes use call.
        return host.plugin(PLUGIN_KEY).context().getBean(type);
    }

    /**
     * Calls a method (by name and number of arguments) on the plugin's own bean of the given
     * class; the plugin's class loader has its own copy of the class, so bean(type) can't reach it.
     */
    protected static Object call(Class<?> type, String method, Object... args) throws Exception {
        // Loads the class by name through the plugin's loader to get the plugin's copy before
        // asking the context for the bean.
        Object bean = host.plugin(PLUGIN_KEY).context().getBean(host.plugin(PLUGIN_KEY).loadClass(type.getName()));
        // Takes the first public method with the same name and argument count, so overloads with
        // equal counts are not told apart. Arguments go in as given and must fit that method's
        // parameter types; an exception thrown inside arrives wrapped in
        // InvocationTargetException.
        for (java.lang.reflect.Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(bean, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method);
    }

    protected static JobRunnerResponse runJob(Class<?> runner) {
        // The job id is the runner's class name; the job runs at once and its response is
        // returned.
        return host.platform().scheduler().runNow(JobId.of(runner.getName()));
    }

    protected static HttpResponse<String> send(String method, String path, String user, String contentType, byte[] body)
            throws Exception {
        // A null body becomes an empty publisher, so GET and body-less POST requests take the same
        // path.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // A null user sends no Authorization header, giving an anonymous request.
        if (user != null) {
            String credentials = user + ":" + user;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static HttpResponse<String> get(String path, String user) throws Exception {
        return send("GET", path, user, null, null);
    }

    protected static HttpResponse<String> json(String method, String path, String user, String json) throws Exception {
        // The JSON text is sent as UTF-8; null sends no body.
        return send(method, path, user, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    /** Posts name/value pairs as a form. */
    protected static HttpResponse<String> form(String path, String user, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs are read two at a time as name then value, so their count must be even. Example:
        // ("a", "1", "b", "x y") gives "a=1&b=x+y"; no pairs give an empty body.
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return send("POST", path, user, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Posts files (field name to file name and bytes) and plain fields as multipart/form-data. */
    protected static HttpResponse<String> upload(String path, String user, Map<String, Map.Entry<String, byte[]>> files,
            Map<String, String> fields) throws Exception {
        // A random boundary is unlikely to occur inside the uploaded bytes.
        String boundary = "----acc" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Plain fields are written first, then files; within each, the map's order sets the part
        // order.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, Map.Entry<String, byte[]>> file : files.entrySet()) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            // File bytes go in unchanged after the part headers; the CRLF after them ends the
            // part.
            body.writeBytes(file.getValue().getValue());
            body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The boundary with a trailing "--" closes the multipart body.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("POST", path, user, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /** Attaches one file to a page through Confluence's upload form. */
    protected static HttpResponse<String> attach(long pageId, String user, String fileName, byte[] data) throws Exception {
        // The file goes in field "file_0" with no other fields.
        return upload("/pages/doattachfile.action?pageId=" + pageId, user, Map.of("file_0", Map.entry(fileName, data)), Map.of());
    }
}

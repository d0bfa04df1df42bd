/*
 * Tests that SmartRequestWrapper buffers a request body so it can be read again, in memory or in a
 * temp file depending on the announced content length. Each request is a JDK dynamic proxy that
 * answers getContentLength, getInputStream and hashCode, and returns null for every other method.
 * The temp file's name comes from the request's hashCode, so each proxy is given a fixed one and
 * the test can look for its file.
 */
package com.cyririx.confluence.plugins.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SmartRequestWrapperTest {

    private static final byte[] BODY = "--boundary\r\nfile content\r\n--boundary--".getBytes(StandardCharsets.UTF_8);

    /** A request whose body is BODY and which announces the given content length. */
    private static HttpServletRequest request(int contentLength, int hashCode) {
        return (HttpServletRequest) Proxy.newProxyInstance(SmartRequestWrapperTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getContentLength" -> contentLength;
                    case "getInputStream" -> new BufferedServletInputStream(new java.io.ByteArrayInputStream(BODY));
                    // Answered explicitly because the default null cannot unbox to the int that
                    // hashCode returns.
                    case "hashCode" -> hashCode;
                    default -> null;
                });
    }

    @Test
    void smallBodyIsReplayedFromMemoryAsOftenAsRead() throws IOException {
        // The announced length is the real body size, far under the threshold, so the body stays
        // in memory and every getInputStream starts again at the first byte.
        SmartRequestWrapper wrapper = new SmartRequestWrapper(request(BODY.length, 1));
        assertArrayEquals(BODY, wrapper.getInputStream().readAllBytes());
        assertArrayEquals(BODY, wrapper.getInputStream().readAllBytes());
        assertTrue(wrapper.getInputStream().isReady());
    }

    @Test
    void largeBodyIsReplayedFromATempFileThatIsDeletedAfterwards() throws IOException {
        // announced above the 100 MB threshold, so the body goes to a file
        SmartRequestWrapper wrapper = new SmartRequestWrapper(request(200 * 1024 * 1024, 424242));
        // 200 MB is announced but only BODY is sent, so the choice follows the announced length,
        // not the real size. The file, ACC_ plus the hashCode plus SHS in java.io.tmpdir, exists
        // straight after construction, so the body is copied when the wrapper is built.
        File tempFile = new File(System.getProperty("java.io.tmpdir"), "ACC_424242SHS");
        assertTrue(tempFile.exists());
        var in = wrapper.getInputStream();
        assertFalse(in.isFinished());
        assertArrayEquals(BODY, in.readAllBytes());
        assertTrue(in.isFinished());
        in.close();
        // Closing one stream does not end the replay: a new stream reads the file from its start.
        try (var again = wrapper.getInputStream()) {
            assertArrayEquals(BODY, again.readAllBytes());
        }
        // The file is still there after the streams close and goes only when deleteTempFile is
        // called.
        wrapper.deleteTempFile();
        assertFalse(tempFile.exists());

        // an unknown length (a chunked body) may be as large, so it goes to a file too
        SmartRequestWrapper chunked = new SmartRequestWrapper(request(-1, 424243));
        // A length of -1 also makes a file, which is then deleted so no temp file is left behind.
        File chunkedFile = new File(System.getProperty("java.io.tmpdir"), "ACC_424243SHS");
        assertTrue(chunkedFile.exists());
        chunked.deleteTempFile();
    }
}

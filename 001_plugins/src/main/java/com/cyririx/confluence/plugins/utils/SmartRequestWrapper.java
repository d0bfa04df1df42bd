/*
 * Wraps an HTTP request and reads its whole body once, at construction, so that getInputStream can
 * hand out a fresh stream over the same bytes on every call. Bodies with a known length up to 100
 * MiB are held in a byte array; larger or unknown-length bodies are copied to a file in the system
 * temp directory. Callers should call deleteTempFile when done; the file is also marked for
 * deletion when the JVM exits.
 */
package com.cyririx.confluence.plugins.utils;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartRequestWrapper extends HttpServletRequestWrapper {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.SmartRequestWrapper");

    // request bodies up to this size are kept in memory, larger ones go to a temporary file
    private static final int IN_MEMORY_THRESHOLD = 100 * (1024*1024);

    /**
     * 1 means the body is in bufferedBody and 2 means it is in tempFile; the value is set once in
     * the constructor.
     */
    private final int storageMode;

    private byte[] bufferedBody;

    private File tempFile;

    /**
     * Construction reads the request stream to its end and throws IOException if copying fails, so
     * the original stream is spent afterwards.
     */
    public SmartRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);

        int requestContentLength = getContentLength();
        logger.debug("Content length [" + requestContentLength + "]");

        // an unknown length (-1, e.g. a chunked body) may be any size, so it goes to a file
        if (requestContentLength >= 0 && requestContentLength <= IN_MEMORY_THRESHOLD) {
            // The limit is 104,857,600 bytes, e.g. a Content-Length of 5,000,000 stays in memory,
            // while 200,000,000 or -1 goes to a file.
            this.storageMode = 1;
            readRequestIntoMemory(request);

        } else {
            this.storageMode = 2;
            writeRequestToTempFile(request);

        }
    }

    /**
     * Copies the body in 1 KB chunks. The finally block stores whatever was read even on failure,
     * but the exception is still rethrown and aborts the constructor.
     */
    private void readRequestIntoMemory(@NotNull HttpServletRequest request) throws IOException {
        InputStream in = request.getInputStream();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        try {
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                bos.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            logger.debug(e.getMessage());
            throw e;
        } finally {
            bufferedBody = bos.toByteArray();

            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(bos);
        }
    }

    private void writeRequestToTempFile(HttpServletRequest request) throws IOException {
        String tempDir = System.getProperty("java.io.tmpdir");
        logger.debug("Temp directory [" + tempDir + "]");

        String tempFileName = buildTempFileName(request);
        logger.debug("Temp file name [" + tempFileName + "]");

        // The file sits in java.io.tmpdir and is removed at JVM exit if deleteTempFile never runs.
        tempFile = new File(tempDir, tempFileName);
        tempFile.deleteOnExit();

        InputStream in = request.getInputStream();

        byte[] buffer = new byte[1024];
        int bytesRead;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tempFile);
        } catch (FileNotFoundException e) {
            logger.debug(e.getMessage());
            throw e;
        }

        try {
            // Reads until end of stream, so an unknown-length body is copied in full.
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            logger.debug("Finished saving to file [" + tempFile.getName() + "]");
        } catch (IOException e) {
            logger.debug(e.getMessage());
            throw e;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    @NotNull
    private String buildTempFileName(@NotNull HttpServletRequest request) {
        return "ACC" + "_" + request.hashCode() + "SHS";
    }

    /**
     * In memory mode tempFile is null and is passed to AttachmentCheckerHelper.deleteTempFile as
     * it is.
     */
    public void deleteTempFile() {
        AttachmentCheckerHelper.deleteTempFile(tempFile);
    }

    /**
     * Each call builds a new stream from the start of the stored body, so every later reader sees
     * the full content.
     */
    @Override

    public ServletInputStream getInputStream() {
        logger.debug("Mode [" + storageMode + "]");

        if (storageMode == 1) {
            return new BufferedServletInputStream(new ByteArrayInputStream(bufferedBody));
        } else {
            logger.debug("Retrieving temporary file [" + tempFile.getName() + "]");

            FileServletInputStream fileServletInputStream = new FileServletInputStream(tempFile);
            logger.debug("Returning fileServletInputStream");

            return fileServletInputStream;
        }
    }
}

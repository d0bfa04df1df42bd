package com.cyririx.confluence.plugins.utils;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replays a request body that SmartRequestWrapper wrote to a temporary file. The file is opened
 * here; if it cannot be opened the stream reads as empty, since getInputStream declares no
 * exception.
 */
public class FileServletInputStream extends ServletInputStream {
    private static final Logger logger = LoggerFactory.getLogger("com.akeles.plugins.acc.utils.FileServletInputStream");

    private final InputStream in;

    private boolean finished;

    public FileServletInputStream(File file) {
        InputStream fileIn;
        try {
            fileIn = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            logger.error("Cannot open temp file [" + file + "]", e);
            fileIn = InputStream.nullInputStream();
        }
        this.in = fileIn;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        finished = (b == -1);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        finished = (count == -1);
        return count;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * Reading a local file does not wait for the network, so the stream is always ready.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        try {
            readListener.onDataAvailable();
        } catch (IOException e) {
            readListener.onError(e);
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

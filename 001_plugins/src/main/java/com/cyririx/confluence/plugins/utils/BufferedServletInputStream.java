package com.cyririx.confluence.plugins.utils;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Replays a request body that SmartRequestWrapper kept in memory. Each call to getInputStream
 * gets a new instance, so the body can be read again from the start.
 */
public class BufferedServletInputStream extends ServletInputStream {

    private final ByteArrayInputStream bais;

    public BufferedServletInputStream(ByteArrayInputStream bais) {
        this.bais = bais;
    }

    @Override
    public int read() {
        return bais.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return bais.read(buffer, offset, length);
    }

    @Override
    public int available() {
        return bais.available();
    }

    @Override
    public boolean isFinished() {
        return bais.available() == 0;
    }

    /**
     * The whole body is in memory, so reading never blocks.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * All data is available at once: the listener is told so at once, and that the body ended when
     * it is empty.
     */
    @Override
    public void setReadListener(ReadListener readListener) {
        try {
            readListener.onDataAvailable();
            if (isFinished()) {
                readListener.onAllDataRead();
            }
        } catch (IOException e) {
            readListener.onError(e);
        }
    }
}

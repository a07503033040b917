package com.soltator.util.io;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized in-memory output stream whose bytes can be read back without copying.
 */
public class FastByteArrayOutputStream extends OutputStream {

    private byte[] buf = new byte[1024];
    private int count = 0;

    @Override
    public void write(int b) {
        ensureCapacity(count + 1);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    private void ensureCapacity(int size) {
        if (size > buf.length) buf = Arrays.copyOf(buf, Math.max(size, 2 * buf.length));
    }

    /** a copy of exactly the bytes written */
    public byte[] getByteArray() {
        return Arrays.copyOf(buf, count);
    }

    /** reads the bytes written so far, sharing the buffer */
    public FastByteArrayInputStream getInputStream() {
        return new FastByteArrayInputStream(buf, count);
    }
}

/*
 * Reads bytes straight from the caller's array, which is kept, not copied; reads stop at length.
 */
package com.soltator.util.io;

import java.io.InputStream;

/**
 * An unsynchronized input stream over the first length bytes of an array.
 */
public class FastByteArrayInputStream extends InputStream {

    private final byte[] buf;
    private final int count;
    private int pos = 0;

    public FastByteArrayInputStream(byte[] bytes, int length) {
        this.buf = bytes;
        this.count = length;
    }

    @Override
    public int available() {
        return count - pos;
    }

    @Override
    public int read() {
        // Masking with 0xff turns byte -1 into 255, so -1 only signals the end.
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (pos >= count) return -1;
        // E.g. 3 bytes left and len 10: copies and returns 3.
        len = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }
}

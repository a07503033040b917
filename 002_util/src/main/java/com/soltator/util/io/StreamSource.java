/*
 * Models a byte payload that can be re-read as fresh streams, with an array-backed implementation
 * and a subclass that puts off reading a stream until its bytes or length are first asked for.
 * Both implementations route every accessor through getBytes(), which the deferred subclass
 * overrides, so equality, hashing and toString all work on loaded content. Comparing against any
 * other kind of StreamSource drains that source's stream into a deferred instance first.
 */
package com.soltator.util.io;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.proc.ResourceUsageUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

public interface StreamSource {

    public InputStream getAsNewStream();

    public int getLength();
    
    public byte[] getBytes();

    public static class ArrayBasedStreamSource implements StreamSource, Serializable {
    
        private static final long serialVersionUID = 1404487805324181775L;
        
        private final byte[] bytes;
    
        public ArrayBasedStreamSource(byte[] bytes) {
            this.bytes = bytes;
        }
        
        /**
         * Reads up to length bytes, looping because read may return fewer than asked. If the
         * stream ends early, the rest of the array stays zero and only the assertion notices.
         */
        public ArrayBasedStreamSource(int length, InputStream stream) throws IOException {
            bytes = new byte[length];
            int bytesRead = 0;
            int numRead;
            while (bytesRead < length) {
                numRead = stream.read(bytes, bytesRead, length - bytesRead);
                if (numRead == -1) break;
                bytesRead += numRead;
            }
            assert bytesRead == length;
        }

        @Override
        public InputStream getAsNewStream() {
            // Each call wraps the same array, so the streams are independent but share the data.
            return new ByteArrayInputStream(getBytes());
        }

        @Override
        public int getLength() {
            return getBytes().length;
        }

        @Override
        public byte[] getBytes() {
            return bytes;
        }
    
        public static final StreamSource EMPTY = new ArrayBasedStreamSource(new byte[0]);
        
        private static final int PAYLOAD_TOSTRING_MAX = 40;
        
        public int hashCode() {
            return Arrays.hashCode(getBytes());
        }
        
        public boolean equals(Object other) {
            if (other instanceof ArrayBasedStreamSource) {
                return Arrays.equals(((ArrayBasedStreamSource)other).getBytes(), getBytes());
            } else if (other instanceof StreamSource) {
                // The other source's bytes are loaded by the recursive equals call inside this
                // try, before the stream is closed, and are then compared element by element in
                // the first branch.
                try (InputStream in = ((StreamSource)other).getAsNewStream()) {
                    return equals(new DeferredArrayBasedStreamSource(in));
                } catch (IOException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            } else {
                return false;
            }
        }
        
        @Override
        public String toString() {
            // Shows the size and at most the first 40 bytes, decoded with the default charset.
            // Whitespace runs become one space, and then runs of other characters, that space
            // included, become "?", so "ab  cd" yields "ab?cd".
            return getClass().getSimpleName()+"["+
                    ResourceUsageUtils.makeByteSizeString(getBytes().length)+
                    (getBytes().length > 0 ?
                        (":"+
                        (new String(getBytes(), 0, (getBytes().length > PAYLOAD_TOSTRING_MAX) ? PAYLOAD_TOSTRING_MAX : getBytes().length))
                            .replaceAll("\\s+", " ")
                            .replaceAll("[^A-Za-z_0-9?\\w]+", "?"))
                    : "")+
                "]";
        }
    }

    public static class DeferredArrayBasedStreamSource extends ArrayBasedStreamSource {

        private static final long serialVersionUID = -3521041188048832542L;
        
        /**
         * Shadows the parent's field, which stays null, so all reads go through the overridden
         * getBytes. It is volatile so that the unsynchronized check in getBytes sees bytes
         * published by loadBytes.
         */
        private volatile byte[] bytes = null;
        private int length;
        private InputStream stream;

        public DeferredArrayBasedStreamSource(InputStream stream) {
            // A length of -1 means unknown, and the whole stream is read to its end on first use.
            this(-1, stream);
        }
        
        public DeferredArrayBasedStreamSource(int length, InputStream stream) {
            super(null);
            this.length = length;
            this.stream = stream;
        }
        
        @Override
        public byte[] getBytes() {
            if (bytes != null) {
                return bytes;
            }
            return loadBytes();
        }
    
        @Override
        public int getLength() {
            // A known length is returned without touching the stream.
            if (length >= 0) {
                return length;
            }
            loadBytes();
            return length;
        }
        
        /**
         * Synchronized so only one thread reads the stream; repeating the null check inside the
         * lock stops a second read by a thread that was waiting.
         */
        protected synchronized byte[] loadBytes() {
            if (bytes != null) {
                return bytes; // another thread loaded them while this one waited
            }
            try {
                if (length >= 0) {
                    byte[] newBytes = new byte[length];
                    int bytesRead = 0;
                    int numRead;
                    while (bytesRead < length) {
                        numRead = stream.read(newBytes, bytesRead, length - bytesRead);
                        if (numRead == -1) break;
                        bytesRead += numRead;
                    }
                    assert stream.available() <= 0; // everything read!
                    // Dropping the stream after a sized read lets it be collected; the
                    // unknown-length branch keeps its reference.
                    stream = null;
                    assert bytesRead == length;
                    bytes = newBytes;
                } else {
                    bytes = StreamUtils.getBytesFromStream(stream);
                    // Records the real length so later getLength calls skip loading.
                    length = bytes.length;
                }
            } catch (IOException e) {
                ExceptionUtils.throwRuntime(e);
            }
            return bytes;
        }
    }
    
}

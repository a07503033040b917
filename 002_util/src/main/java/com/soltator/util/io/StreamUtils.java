/*
 * Byte-stream helpers: draining a stream into an array, copying one stream to another, copying
 * objects through a Java serialization round trip, writing and reading single serialized objects,
 * and loading a Properties file. Deserialization goes through ObjectInputStreamWithLoader with a
 * class loader that the caller supplies.
 */
package com.soltator.util.io;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ObjectInputStreamWithLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class StreamUtils {

    public static byte[] getBytesFromStream(InputStream s) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The value -2 only gets the loop started; the loop runs until read returns -1, and that
        // final read writes nothing.
        int numRead = -2;
        while (numRead != -1) {
            numRead = s.read(buf);
            if (numRead > 0) {
                bos.write(buf, 0, numRead);
            }
        }
        return bos.toByteArray();
    }
    
    public static byte[] getBytesFromStream(StreamSource source) throws IOException {
        if (source instanceof StreamSource.ArrayBasedStreamSource) {
            // Array-backed sources return their own array, not a copy, so the caller's changes
            // show through the source.
            return source.getBytes();
        } else {
            try (InputStream in = source.getAsNewStream()) {
                return getBytesFromStream(in);
            }
        }
    }
    
    public static void copy(InputStream from, OutputStream dest) throws IOException {
        // Neither stream is closed, and dest is flushed so buffered output reaches its target
        // before returning.
        BufferedInputStream source = new BufferedInputStream(from);
        byte[] buffer = new byte[1024];
        int count;
        while ((count = source.read(buffer)) != -1) {
            dest.write(buffer, 0, count);
        }
        dest.flush();
    }

    /**
     * Uses java serialization to make a copy.
     * Not most efficient way... but is the simplest way.
     */
    public static <T> T copy(T orig) {
        // Uses the loader of the object's own class, so the copy resolves classes the same way the
        // original did.
        return (orig != null) ? copy(orig, orig.getClass().getClassLoader()) : null;
    }

    public static <T> T copy(T orig, ClassLoader classLoader) {
        if (orig == null) return null;
        try {
            FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(fbos);
            // Objects that are not serializable fail here, and the IOException goes to
            // ExceptionUtils.throwRuntime.
            out.writeObject(orig);
            out.flush();
            out.close();
            ObjectInputStream in = new ObjectInputStreamWithLoader(fbos.getInputStream(), classLoader);
        
            // The cast is unchecked, and the result is a deep copy of the whole object graph
            // written above.
            return (T) in.readObject();
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (ClassNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    public static void writeObject(Object obj, OutputStream stream) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(stream);
        out.writeObject(obj);
        // Flushes but does not close, leaving the caller's stream usable for more writes.
        out.flush();
    }
    
    public static Object readObject(InputStream stream, ClassLoader classLoader) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStreamWithLoader(stream, classLoader);
        return in.readObject();
    }

    public static Properties loadProperties(File file) {
        Properties result = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            result.load(in);
            return result;
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Failed to read properties file "+file, e);
        } finally {
            // The close runs in finally, and a close failure is also passed to throwRuntime with
            // its own message.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw ExceptionUtils.throwRuntime("Failed to close stream for properties file "+file, e);
                }
            }
        }
    }
}

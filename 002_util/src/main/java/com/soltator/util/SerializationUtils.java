/*
 * Converts objects to and from Java serialization bytes, and tests whether an object can be
 * serialized. The test writes the object into one shared ObjectOutputStream whose output is
 * discarded. serialize and deserialize each build their own streams over in-memory byte buffers.
 * deserialize resolves classes through the class loader passed in by the caller.
 */
package com.soltator.util;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayInputStream;
import com.soltator.util.io.FastByteArrayOutputStream;
import com.soltator.util.javalang.ObjectInputStreamWithLoader;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerializationUtils {
    
    private static final Logger LOG = Loggers.getLogger(SerializationUtils.class);
    
    /**
     * Shared by every isSerializable call, which is why that method is synchronized.
     */
    private static ObjectOutputStream nullSerializer;
    static {
        try {
            nullSerializer = new ObjectOutputStream(new NullOutputStream());
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Error creating null-serializer", e);
        }
    }
    
    public static synchronized boolean isSerializable(Object o) {
        try {
            // reset clears the stream's table of already-written objects, so an object seen in an
            // earlier call is written out in full again rather than as a back-reference.
            nullSerializer.reset();
            nullSerializer.writeObject(o);
            return true;
        } catch (NotSerializableException e) {
            return false;
        } catch (InvalidClassException e) {
            return false;
        } catch (IOException e) {
            // Any other write failure is also reported as not serializable.
            return false;
        }
    }
    
    /**
     * Lightweight class that merely implements OutputStream's methods as no-ops.
     */
    public static class NullOutputStream extends OutputStream {
        public void write(byte[] b) throws IOException {
        }
        public void write(byte[] b, int off, int len) throws IOException {
        }
        public void write(int b) throws IOException {
        }
    }

	public static byte[] serialize(Object orig) {
        // Null input gives null, not the bytes of a serialized null.
        if (orig == null) return null;
        try {
            FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(fbos);
            out.writeObject(orig);
            out.flush();
            // Closing before reading the buffer makes sure all buffered block data has reached
            // fbos.
            out.close();
            return fbos.getByteArray();
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

	public static <T> T deserialize(byte[] bytes, ClassLoader classLoader) {
		if (bytes == null) return null;
		try {
			// Specify the length - in case bytes has a larger backing array.
			ObjectInputStream in = new ObjectInputStreamWithLoader(new FastByteArrayInputStream(bytes, bytes.length), classLoader);
			// The cast to T is unchecked here, so a type mismatch shows up as a ClassCastException
			// only where the caller uses the result.
			return (T) in.readObject();
		} catch (IOException e) {
			throw ExceptionUtils.throwRuntime(e);
		} catch (ClassNotFoundException e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
}

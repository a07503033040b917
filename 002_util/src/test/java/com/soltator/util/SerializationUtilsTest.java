/*
 * Exercises the serialisable check and byte round trips of SerializationUtils, including
 * concurrent checks, and SerializableThrowableSurrogate, which replaces a throwable chain holding
 * unserialisable data.
 */
package com.soltator.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SerializationUtilsTest {

    /**
     * Exception with an arbitrary payload, serialisable or not depending on what it holds.
     */
    static class Holder extends Exception {
        final Object held;
        Holder(String msg, Object held, Throwable cause) {
            super(msg, cause);
            this.held = held;
        }
    }

    @Test
    public void isSerializableAndRoundTrip() {
        List<Object> list = new ArrayList<Object>();
        list.add("a");
        assertTrue(SerializationUtils.isSerializable(list));
        list.add(new Object());
        assertFalse(SerializationUtils.isSerializable(list));
        // null counts as serialisable, and serialize and deserialize both map null to null.
        assertTrue(SerializationUtils.isSerializable(null));

        byte[] bytes = SerializationUtils.serialize(new Holder("m", "h", null));
        Holder copy = SerializationUtils.deserialize(bytes, getClass().getClassLoader());
        assertEquals("m", copy.getMessage());
        assertEquals("h", copy.held);
        assertNull(SerializationUtils.serialize(null));
        assertNull(SerializationUtils.deserialize(null, getClass().getClassLoader()));
    }

    static class Slow implements java.io.Serializable {
        /**
         * Transient, so the latch is not itself written; it tells the test that writing has begun.
         */
        final transient CountDownLatch writing = new CountDownLatch(1);
        private void writeObject(java.io.ObjectOutputStream out) throws Exception {
            writing.countDown();
            Thread.sleep(300);
        }
    }

    @Test(timeout = 10000)
    public void isSerializableFromTwoThreads() throws Exception {
        final Slow slow = new Slow();
        // The main thread then checks another object while this one is still inside writeObject;
        // the 10 s timeout fails the test if the two calls deadlock.
        Thread t = new Thread(() -> SerializationUtils.isSerializable(slow));
        t.start();
        slow.writing.await();
        assertTrue(SerializationUtils.isSerializable("other"));
        t.join();
    }

    @Test
    public void throwableSurrogate() {
        Exception ok = new Holder("fine", "x", new IllegalStateException());
        // Holds a String and a serialisable cause, so it comes back as the same instance.
        assertSame(ok, SerializableThrowableSurrogate.makeSerializable(ok));

        // The unserialisable Object sits two causes down, yet the top is replaced and each level's
        // toString still starts with its original class name.
        Exception rootCause = new Holder("inner", new Object(), null);
        Exception bad = new Holder("outer", "x", new IllegalStateException("mid", rootCause));
        Throwable s = SerializableThrowableSurrogate.makeSerializable(bad);
        assertNotSame(bad, s);
        assertArrayEquals(bad.getStackTrace(), s.getStackTrace());
        assertEquals("outer", s.getMessage());
        assertTrue(s.toString(), s.toString().endsWith("; outer"));
        assertTrue(s.toString(), s.toString().startsWith(Holder.class.getName() + ": "));
        assertTrue(s.getCause().toString(), s.getCause().toString().startsWith(IllegalStateException.class.getName() + ": "));
        assertTrue(s.getCause().getCause().toString().startsWith(Holder.class.getName() + ": "));

        // The surrogate round-trips with toString and stack trace intact.
        Throwable copy = SerializationUtils.deserialize(SerializationUtils.serialize(s), getClass().getClassLoader());
        assertEquals(s.toString(), copy.toString());
        assertArrayEquals(s.getStackTrace(), copy.getStackTrace());
    }
}

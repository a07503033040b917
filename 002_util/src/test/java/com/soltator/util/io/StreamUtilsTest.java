/*
 * Covers StreamUtils reading, copying and serializing, properties loading with an error that names
 * the file, the StreamSource variants and their equality, and StreamGobblerToLogger. StreamSource
 * equality is by content: an array source, a deferred one and an anonymous one with the same bytes
 * compare equal, while a length-limited source matches only another source of the same five bytes.
 * The concurrency case holds one reader inside the underlying read so a second reader must wait,
 * checking that the deferred source consumes its stream once and shares the result.
 */
package com.soltator.util.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class StreamUtilsTest {

    /**
     * Serializable, with a field whose value must survive the deep copies.
     */
    static class Item implements java.io.Serializable {
        String s = "x";
    }

    @Test
    public void bytesCopiesAndObjects() throws Exception {
        // 3000 bytes cycling through all 256 byte values, so any dropped or reordered chunk shows
        // up in the comparison.
        byte[] big = new byte[3000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        assertArrayEquals(big, StreamUtils.getBytesFromStream(new ByteArrayInputStream(big)));
        assertArrayEquals(big, StreamUtils.getBytesFromStream(
                new StreamSource.DeferredArrayBasedStreamSource(new ByteArrayInputStream(big))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.copy(new ByteArrayInputStream(big), out);
        assertArrayEquals(big, out.toByteArray());

        List<Object> list = new ArrayList<Object>(Arrays.asList(new Item(), "b"));
        // copy returns a deep copy: the Item comes back as a new object with its field intact, the
        // string compares equal, and null copies to null.
        List<Object> c1 = StreamUtils.copy(list);
        List<Object> c2 = StreamUtils.copy(list, getClass().getClassLoader());
        assertNotSame(list.get(0), c1.get(0));
        assertEquals("x", ((Item) c2.get(0)).s);
        assertEquals("b", c1.get(1));
        assertNull(StreamUtils.copy(null));

        out.reset();
        // writeObject and readObject with an explicit class loader round trip the whole list.
        StreamUtils.writeObject(list, out);
        Object read = StreamUtils.readObject(new ByteArrayInputStream(out.toByteArray()), getClass().getClassLoader());
        assertEquals("x", ((Item) ((List<?>) read).get(0)).s);
    }

    @Test
    public void loadProperties() throws Exception {
        // The spaces around the equals sign for b are stripped by Properties parsing, so its value
        // reads as two.
        File f = FileUtils.makeTempFileOnDisk("p", "a=1\nb = two\n".getBytes());
        try {
            assertEquals("two", StreamUtils.loadProperties(f).getProperty("b"));
            // Once the file is deleted, loading must fail with a RuntimeException whose message
            // names the file.
            f.delete();
            StreamUtils.loadProperties(f);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(f.toString()));
        } finally {
            f.delete();
        }
    }

    @Test
    public void streamSources() throws Exception {
        byte[] b = "hello world".getBytes();
        StreamSource a = new StreamSource.ArrayBasedStreamSource(b);
        StreamSource d = new StreamSource.DeferredArrayBasedStreamSource(new ByteArrayInputStream(b));
        // The stream is limited to 5 bytes, so dl holds hello.
        StreamSource dl = new StreamSource.DeferredArrayBasedStreamSource(5, new ByteArrayInputStream(b, 0, 5));
        // Reads only the first 5 bytes of the full stream.
        StreamSource fromStream = new StreamSource.ArrayBasedStreamSource(5, new ByteArrayInputStream(b));
        final List<String> closed = new ArrayList<String>();
        StreamSource other = new StreamSource() {
            // Each new stream records its close, so the case can count how many streams were
            // opened and closed.
            public InputStream getAsNewStream() { return new ByteArrayInputStream(getBytes()) { public void close() { closed.add("c"); } }; }
            public int getLength() { return 11; }
            public byte[] getBytes() { return "hello world".getBytes(); }
        };
        assertEquals(11, d.getLength());
        assertEquals(5, dl.getLength());
        assertArrayEquals("hello".getBytes(), dl.getBytes());
        assertArrayEquals("hello".getBytes(), StreamUtils.getBytesFromStream(fromStream.getAsNewStream()));
        assertEquals(a, d);
        assertEquals(d, a);
        assertEquals(a.hashCode(), d.hashCode());
        assertEquals(dl, fromStream);
        assertEquals(a, other);
        assertArrayEquals(b, StreamUtils.getBytesFromStream(other));
        // Two closes are expected, one from the equality check against a and one from
        // getBytesFromStream, so both read other through a new stream and close it.
        assertEquals(Arrays.asList("c", "c"), closed);
        // Different content, or an object that is not a StreamSource, is not equal.
        assertFalse(a.equals(dl));
        assertFalse(a.equals("hello world"));
        assertTrue(a.toString(), a.toString().startsWith("ArrayBasedStreamSource[") && a.toString().contains("hello"));
        // The EMPTY source's text must contain no colon.
        assertFalse(StreamSource.ArrayBasedStreamSource.EMPTY.toString().contains(":"));
    }

    @Test(timeout = 10000)
    public void deferredSourceLoadsOnceForConcurrentReaders() throws Exception {
        final CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);
        // Each read signals that it started and then blocks until release, holding the first
        // reader inside the load.
        final StreamSource d = new StreamSource.DeferredArrayBasedStreamSource(new FilterInputStream(new ByteArrayInputStream(new byte[] {7})) {
            public int read(byte[] b, int off, int len) throws IOException {
                reading.countDown();
                try { release.await(); } catch (InterruptedException e) {}
                return super.read(b, off, len);
            }
        });
        final byte[][] second = new byte[1][];
        // first starts the load; other asks for the bytes while that load is still in progress.
        Thread first = new Thread(d::getBytes), other = new Thread(() -> second[0] = d.getBytes());
        first.start();
        reading.await();
        other.start();
        while (other.getState() != Thread.State.BLOCKED) Thread.sleep(10);
        release.countDown();
        first.join();
        other.join();
        // The stream holds a single byte, so a second load would find nothing; getting 7 shows
        // other received the first load's result.
        assertArrayEquals(new byte[] {7}, second[0]);
    }

    @Test
    public void gobblerLogsEachLineWithPrefix() {
        final List<String> lines = new ArrayList<String>();
        Logger log = Logger.getLogger("StreamUtilsTest.gobbler");
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) { lines.add(r.getLevel() + " " + r.getMessage()); }
            public void flush() {}
            public void close() {}
        });
        // A null prefix logs the bare line, and a last line without a trailing newline is still
        // logged.
        new StreamGobblerToLogger(new ByteArrayInputStream("one\ntwo\n".getBytes()), log, Level.INFO, "[p]").run();
        new StreamGobblerToLogger(new ByteArrayInputStream("three".getBytes()), log, Level.WARNING, null).run();
        assertEquals(Arrays.asList("INFO [p] one", "INFO [p] two", "WARNING three"), lines);
    }
}

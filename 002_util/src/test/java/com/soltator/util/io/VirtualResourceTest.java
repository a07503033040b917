/*
 * Checks that a VirtualResource built from a file, a URL or a byte array yields the same content
 * as bytes, a stream, a URL or a file, and that resources compare by content. The URL source is
 * this compiled class itself, read once directly so its bytes can be compared. Files produced by
 * getAsFile for the URL and byte sources are removed in the finally block along with the temp
 * file.
 */
package com.soltator.util.io;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;

import org.junit.Test;

public class VirtualResourceTest {

    @Test
    public void fileUrlAndBytesRepresentations() throws Exception {
        byte[] data = "resource bytes".getBytes();
        File f = FileUtils.makeTempFileOnDisk("vr", data);
        URL url = getClass().getResource("VirtualResourceTest.class");
        byte[] classBytes = StreamUtils.getBytesFromStream(url.openStream());
        VirtualResource fromFile = new VirtualResource(f);
        VirtualResource fromUrl = new VirtualResource(url);
        VirtualResource fromBytes = new VirtualResource(data);
        File made = null;
        try {
            assertArrayEquals(data, fromFile.getAsBytes());
            assertArrayEquals(data, StreamUtils.getBytesFromStream(fromFile.getAsStream()));
            assertArrayEquals(data, StreamUtils.getBytesFromStream(fromFile.getAsUrl().openStream()));
            assertArrayEquals(classBytes, fromUrl.getAsBytes());
            made = fromUrl.getAsFile();
            assertArrayEquals(classBytes, FileUtils.readFile(made));
            assertArrayEquals(data, FileUtils.readFile(fromBytes.getAsFile()));
            assertArrayEquals(data, StreamUtils.getBytesFromStream(fromBytes.getAsUrl().openStream()));

            // The file and byte forms of the same data are equal with equal hashes; the URL form
            // has other content and differs.
            assertEquals(fromFile, fromBytes);
            assertEquals(fromFile.hashCode(), fromBytes.hashCode());
            assertFalse(fromFile.equals(fromUrl));

            // A VirtualResource survives a deep copy and still reads its file's data and equals
            // the original.
            VirtualResource copy = StreamUtils.copy(new VirtualResource(f));
            assertArrayEquals(data, copy.getAsBytes());
            assertEquals(fromFile, copy);
        } finally {
            f.delete();
            if (made != null) made.delete();
            // Deletes the file returned by getAsFile for the byte source.
            fromBytes.getAsFile().delete();
        }
    }
}

/*
 * Checks FileUtils in one pass: temp files made from a byte array and from a stream, a temp
 * directory, createFile refusing to overwrite, the POSIX permission helpers and recursive delete.
 * The finally block deletes everything again so an assertion failing midway leaves no files
 * behind.
 */
package com.soltator.util.io;

import static java.nio.file.attribute.PosixFilePermission.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void tempFilesDirsPermissionsAndDelete() throws Exception {
        byte[] data = "some\ndata".getBytes();
        File f1 = FileUtils.makeTempFileOnDisk("a", data);
        File f2 = FileUtils.makeTempFileOnDisk("b", new ByteArrayInputStream(data));
        File dir = FileUtils.makeTempDirOnDisk("futest");
        try {
            assertArrayEquals(data, FileUtils.readFile(f1));
            assertArrayEquals(data, FileUtils.readFile(f2));
            assertTrue(dir.isDirectory());

            File sub = new File(dir, "sub");
            assertTrue(sub.mkdir());
            File f = FileUtils.createFile(new File(sub, "f"), data);
            assertArrayEquals(data, FileUtils.readFile(f));
            try {
                // createFile on an existing file throws IllegalArgumentException and leaves the
                // old contents untouched.
                FileUtils.createFile(f, new byte[1]);
                fail();
            } catch (IllegalArgumentException e) {
                assertArrayEquals(data, FileUtils.readFile(f));
            }

            FileUtils.chmod0600(f);
            // chmod0600 and chmod0700 are expected to set exactly these owner bits and no others;
            // reading them needs a file system with POSIX attributes.
            assertEquals(EnumSet.of(OWNER_READ, OWNER_WRITE), Files.getPosixFilePermissions(f.toPath()));
            FileUtils.chmod0700(sub);
            assertEquals(EnumSet.of(OWNER_READ, OWNER_WRITE, OWNER_EXECUTE), Files.getPosixFilePermissions(sub.toPath()));

            FileUtils.deleteRecursively(dir);
            assertFalse(dir.exists());
        } finally {
            f1.delete();
            f2.delete();
            FileUtils.deleteRecursively(dir);
        }
    }
}

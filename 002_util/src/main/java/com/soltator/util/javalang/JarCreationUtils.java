/*
 * Builds a jar in memory from a directory tree: the public method checks its input and opens the
 * jar stream, then a recursive helper walks each level, naming entries by their path below the
 * root.
 */
package com.soltator.util.javalang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class JarCreationUtils {

    /**
     * Returns the bytes of a jar holding the contents of the given directory, with entry paths
     * relative to that directory.
     * 
     * @throws IllegalArgumentException if dir is not a directory
     */
    public static byte[] createJarForDirectoryContents(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + dir);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes);
        addDirectoryContents(jar, dir, "");
        // Closing the jar stream finishes the archive, so the bytes are only complete after this.
        jar.close();
        return bytes.toByteArray();
    }

    private static void addDirectoryContents(JarOutputStream jar, File dir, String path) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null on an I/O error, which would otherwise fail in the loop.
        if (files == null) {
            throw new IOException("Cannot list directory " + dir);
        }
        for (File file : files) {
            String name = path + file.getName();
            if (file.isDirectory()) {
                // A directory gets its own entry ending in '/', e.g. 'lib/', and its children are
                // named below it, e.g. 'lib/a.class'.
                jar.putNextEntry(new JarEntry(name + "/"));
                jar.closeEntry();
                addDirectoryContents(jar, file, name + "/");
            } else {
                jar.putNextEntry(new JarEntry(name));
                Files.copy(file.toPath(), jar);
                jar.closeEntry();
            }
        }
    }
}

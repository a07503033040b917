/*
 * Checks that PortableClassLoaderFactory builds class loaders from a jar and a directory, and
 * still does so after serialization once the original files are gone. One class is packed into a
 * jar and another left as a class file under a directory; both must be defined by the new loader
 * itself, while a class in neither comes from the parent.
 */
package com.soltator.util.javalang;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.soltator.util.SerializationUtils;
import com.soltator.util.io.FileUtils;
import com.soltator.util.io.StreamUtils;

public class PortableClassLoaderFactoryTest {

    public static class InJar {
    }

    public static class InDir {
    }

    /**
     * Copies c's class file from the class path into root under its package path.
     */
    private static void put(File root, Class<?> c) throws Exception {
        String entry = c.getName().replace('.', '/') + ".class";
        File f = new File(root, entry);
        f.getParentFile().mkdirs();
        Files.copy(c.getResourceAsStream("/" + entry), f.toPath());
    }

    @Test
    public void loadsOwnClassesBeforeAndAfterSerialization() throws Exception {
        File tmp = FileUtils.makeTempDirOnDisk("pclf");
        try {
            File jarDir = new File(tmp, "j"), dir = new File(tmp, "d"), jar = new File(tmp, "x.jar");
            put(jarDir, InJar.class);
            put(dir, InDir.class);
            Files.write(jar.toPath(), JarCreationUtils.createJarForDirectoryContents(jarDir));
            PortableClassLoaderFactory factory = new PortableClassLoaderFactory.Builder().addJar(jar).addDirectory(dir).build();
            assertLoadsOwn(factory);

            PortableClassLoaderFactory copy = SerializationUtils.deserialize(SerializationUtils.serialize(factory), getClass().getClassLoader());
            // Deleting the source files before using the copy shows the serialized factory no
            // longer needs them.
            FileUtils.deleteRecursively(tmp);
            assertLoadsOwn(copy);
            assertFalse(copy.isEmpty());

            PortableClassLoaderFactory empty = new PortableClassLoaderFactory.Builder().build();
            assertTrue(empty.isEmpty());
            assertTrue(StreamUtils.copy(empty).isEmpty());
        } finally {
            FileUtils.deleteRecursively(tmp);
        }
    }

    private void assertLoadsOwn(PortableClassLoaderFactory factory) throws Exception {
        ClassLoader cl = factory.newClassLoader(getClass().getClassLoader());
        for (Class<?> c : new Class<?>[] { InJar.class, InDir.class }) {
            Class<?> loaded = cl.loadClass(c.getName());
            // The parent could also supply these classes, so the new loader must look in its own
            // jar and directory before the parent for them.
            assertSame(cl, loaded.getClassLoader());
            assertNotNull(loaded.getConstructor().newInstance());
        }
        // A class the loader does not hold comes from the parent.
        assertSame(getClass(), cl.loadClass(getClass().getName()));
    }
}

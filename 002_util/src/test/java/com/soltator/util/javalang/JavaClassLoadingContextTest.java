/*
 * Checks JavaClassLoadingContext loading classes by name, by a jar URL and through a separate
 * class loader, and that its copy and serialize paths resolve classes with that loader. The jar
 * holds only Probe's class file, written to a temp file, so a class loaded from it over the
 * platform loader is distinct from the Probe on the test class path.
 */
package com.soltator.util.javalang;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import com.soltator.util.io.StreamUtils;

public class JavaClassLoadingContextTest {

    public static class Probe implements java.io.Serializable {
        public String v = "p";
    }

    @Test
    public void loadsPlainAndFromJarUrlAndCopiesThroughItsLoader() throws Exception {
        ClassLoadingContext ctx = new JavaClassLoadingContext(getClass().getClassLoader());
        assertSame(Probe.class, ctx.loadClass(Probe.class.getName()));
        // The first argument makes no difference here, and an empty prefix means plain names load
        // as they are.
        assertSame(Probe.class, ctx.loadClass("any", Probe.class.getName()));
        assertEquals("", ctx.getPrefixForLoading(Probe.class));
        assertSame(Probe.class, ctx.loadClass(ctx.getPrefixedClassnameForLoading(Probe.class)));
        String res = "com/soltator/util/javalang/ClassLoadingContext.class";
        assertEquals(ctx.getResource(res), ctx.getResources(res).nextElement());
        assertEquals("p", ((Probe) ctx.instantiate(Probe.class.getName())).v);
        try {
            ctx.loadClass("no.such.Clazz");
            fail();
        } catch (ClassNotFoundException e) {
        }

        String entry = Probe.class.getName().replace('.', '/') + ".class";
        File jar = File.createTempFile("probe", ".jar");
        URLClassLoader jl = null;
        try {
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
                out.putNextEntry(new JarEntry(entry));
                out.write(StreamUtils.getBytesFromStream(getClass().getResourceAsStream("/" + entry)));
            }
            ClassLoader platform = ClassLoader.getPlatformClassLoader();
            // A name formed from a jar URL, !/ and the entry path loads that entry, yielding a
            // same-named but distinct class.
            Class<?> viaUrl = new JavaClassLoadingContext(platform).loadClass("jar:" + jar.toURI() + "!/" + entry);
            assertEquals(Probe.class.getName(), viaUrl.getName());
            assertNotSame(Probe.class, viaUrl);

            jl = new URLClassLoader(new URL[] { jar.toURI().toURL() }, platform);
            ClassLoadingContext jctx = new JavaClassLoadingContext(jl);
            Class<?> c = jctx.loadClass(Probe.class.getName());
            Object p = c.getConstructor().newInstance();
            assertSame(jl, c.getClassLoader());
            // copy and a serialize-then-instantiate round trip keep the jar loader's class, while
            // instantiating through ctx resolves to the test class path's Probe.
            assertSame(c, jctx.copy(p).getClass());
            assertSame(c, jctx.instantiate(jctx.serialize(p).getAsNewStream()).getClass());
            assertSame(Probe.class, ctx.instantiate(jctx.serialize(new Probe()).getAsNewStream()).getClass());
        } finally {
            // Closes the loader before deleting the jar it may still hold open.
            if (jl != null) jl.close();
            jar.delete();
        }
    }
}

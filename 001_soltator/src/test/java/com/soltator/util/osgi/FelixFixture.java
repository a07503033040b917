/*
 * Starts an embedded OSGi framework found through ServiceLoader and installs two bundles: the
 * packaged util jar from the sibling module's target directory, and a jar built in memory from
 * this module's compiled osgi.tests classes. Both bundles are started before the constructor
 * returns. Tests reach the framework and both bundles through the public fields and call stop when
 * done. testsJar also builds extra copies of the tests bundle under other symbolic names.
 */
package com.soltator.util.osgi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** An embedded Felix (storage under target/) running the util bundle and a bundle of the osgi.tests packages. */
public class FelixFixture {
    /**
     * TESTS is both the symbolic name of the installed tests bundle and the root package of its
     * classes. FOO lies in the exported package, BAR in the one that is not exported.
     */
    public static final String UTIL = "com.soltator.util", TESTS = "com.soltator.util.osgi.tests";
    public static final String FOO = TESTS + ".exportedpkg.Foo", BAR = TESTS + ".nonexportedpkg.Bar";
    public final Framework framework;
    public final Bundle util, tests;

    public FelixFixture(String name) throws Exception {
        Map<String, String> config = new HashMap<>();
        // Each fixture name gets its own storage directory under target, so frameworks of
        // different test classes keep separate state.
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-" + name);
        // Storage is wiped when the framework first initialises, so bundles left by an earlier run
        // are not reloaded.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Allows several installed bundles with the same symbolic name and version, which the
        // duplicate-install tests rely on.
        config.put(Constants.FRAMEWORK_BSNVERSION, Constants.FRAMEWORK_BSNVERSION_MULTIPLE);
        config.put("felix.bootdelegation.implicit", "false"); // calls from this test's code must not reach the class path
        // Takes the first FrameworkFactory on the class path. iterator().next() throws
        // NoSuchElementException if none is registered.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        // Util is installed from its file URI. The tests bundle is installed from the in-memory
        // jar, with TESTS as its location.
        util = framework.getBundleContext().installBundle(utilJar().toURI().toString());
        tests = framework.getBundleContext().installBundle(TESTS, new ByteArrayInputStream(testsJar(TESTS)));
        util.start();
        tests.start();
    }

    public static File utilJar() {
        // The path is relative to the working directory. If several util jars match, the order
        // from listFiles decides which is used.
        File[] jars = new File("../002_util/target").listFiles((dir, n) -> n.matches("util-.*\\.jar"));
        // listFiles returns null when the directory is missing, and empty when no jar matches.
        if (jars == null || jars.length == 0) throw new IllegalStateException("No ../002_util/target/util-*.jar: package 002_util first");
        return jars[0];
    }

    /** A bundle of target/classes' osgi.tests packages, exporting only exportedpkg. */
    public static byte[] testsJar(String symbolicName) throws IOException {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.putValue("Manifest-Version", "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", symbolicName);
        // Only exportedpkg is exported, so other bundles cannot import Bar's package.
        a.putValue("Export-Package", TESTS + ".exportedpkg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The jar is closed by try-with-resources before the bytes are taken, so the archive is
        // complete.
        try (JarOutputStream jar = new JarOutputStream(bytes, mf)) {
            for (String pkg : new String[] {"exportedpkg/", "nonexportedpkg/"}) {
                String dir = TESTS.replace('.', '/') + "/" + pkg;
                // Copies the files directly in each package directory, which includes nested class
                // files such as Foo$MyNested.class.
                for (File f : new File("target/classes/" + dir).listFiles()) {
                    jar.putNextEntry(new JarEntry(dir + f.getName()));
                    Files.copy(f.toPath(), jar);
                }
            }
        }
        return bytes.toByteArray();
    }

    public void stop() throws Exception {
        framework.stop();
        // Waits at most 10 s for the framework to finish stopping.
        framework.waitForStop(10000);
    }
}

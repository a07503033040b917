/*
 * Tests the static OsgiUtils helpers on a Felix fixture shared by the class, using the util
 * bundle's context. They write and read objects whose class names carry bundle prefixes, and find
 * bundles, classes, resources and services by name, predicate or filter. They install a duplicate
 * of the tests bundle to see which copy starts, and start and stop bundles by name. Finally they
 * validate bundle files and check that ToothlessBundleContext passes lookups through but installs
 * nothing.
 */
package com.soltator.util.osgi;

import static org.junit.Assert.*;

import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;

public class OsgiUtilsTest {
    static final String FOO = FelixFixture.FOO, BAR = FelixFixture.BAR, TESTS = FelixFixture.TESTS, CS = CharSequence.class.getName();
    static FelixFixture felix;
    static BundleContext ctx;

    @BeforeClass
    public static void startFelix() throws Exception {
        felix = new FelixFixture("utils");
        ctx = felix.util.getBundleContext();
    }

    @AfterClass
    public static void stopFelix() throws Exception {
        felix.stop();
    }

    @Test
    public void testWritesAndReadsObjectsWithTheirBundlePrefixes() throws Exception {
        OsgiClassLoadingContextFromBundle clc = new OsgiClassLoadingContextFromBundle(ctx, getClass().getClassLoader());
        List<Object> objects = new ArrayList<>(Arrays.asList(felix.tests.loadClass(FOO).getConstructor().newInstance(),
                felix.tests.loadClass(BAR).getConstructor().newInstance()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OsgiUtils.writeObject(objects, out, clc);
        // ISO-8859-1 maps each byte to one char, so the prefix text written into the stream can be
        // searched for directly.
        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("osgi:" + TESTS));
        // Reading back must resolve both classes through their prefixes, including Bar from the
        // non-exported package.
        assertEquals(objects, OsgiUtils.readObject(new ByteArrayInputStream(out.toByteArray()), clc));
    }

    @Test
    public void testFindsBundlesServicesClassesAndResources() throws Exception {
        assertSame(felix.tests, OsgiUtils.getBundle(TESTS, ctx));
        // An unknown bundle gives null here, ClassNotFoundException from loadClass, and an empty
        // enumeration from getResources.
        assertNull(OsgiUtils.getBundle("no.such.bundle", ctx));
        assertEquals(Collections.singletonList(felix.tests), OsgiUtils.getBundles(TESTS, ctx));
        assertSame(felix.tests.loadClass(BAR), OsgiUtils.loadClass(TESTS, BAR, ctx));
        try {
            OsgiUtils.loadClass("no.such.bundle", BAR, ctx);
            fail();
        } catch (ClassNotFoundException e) {
        }
        String barClass = BAR.replace('.', '/') + ".class";
        assertEquals(felix.tests.getResource(barClass), OsgiUtils.getResources(TESTS, barClass, ctx).nextElement());
        assertFalse(OsgiUtils.getResources("no.such.bundle", barClass, ctx).hasMoreElements());

        ServiceRegistration<?> a = ctx.registerService(CS, "a", new Hashtable<>(Collections.singletonMap("name", "a")));
        ServiceRegistration<?> bb = ctx.registerService(CS, "bb", new Hashtable<>(Collections.singletonMap("name", "bb")));
        try {
            // The predicate is applied to the service objects: of a and bb, only bb has length 2.
            assertEquals("bb", OsgiUtils.getService(CharSequence.class, s -> s.length() == 2, ctx));
            // No service passing the predicate gives null.
            assertNull(OsgiUtils.getService(CharSequence.class, s -> false, ctx));
            assertEquals(Collections.singletonList("a"), OsgiUtils.getServices(CS, "(name=a)", ctx));
            try {
                // The unbalanced filter's InvalidSyntaxException comes back as the cause of a
                // RuntimeException.
                OsgiUtils.getServices(CS, "(name=a", ctx);
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof InvalidSyntaxException);
            }
        } finally {
            // Unregistered in finally so that other tests on the shared framework see no extra
            // CharSequence services.
            a.unregister();
            bb.unregister();
        }
    }

    @Test
    public void testInstallsStartsOldestOfDuplicatesAndStopsBundles() throws Exception {
        // FelixFixture allows the same symbolic name twice, so a second copy installs beside
        // felix.tests.
        Bundle dup = OsgiUtils.installBundle("dup", new ByteArrayInputStream(FelixFixture.testsJar(TESTS)), ctx);
        felix.tests.stop();
        // Asked to start the duplicate, it starts and returns the older bundle of that name, and
        // the duplicate stays INSTALLED.
        assertSame(felix.tests, OsgiUtils.startBundle(dup, ctx));
        assertEquals(Bundle.ACTIVE, felix.tests.getState());
        assertEquals(Bundle.INSTALLED, dup.getState());
        dup.uninstall();
        // The already uninstalled dup is passed too, and felix.tests is still stopped.
        OsgiUtils.stopBundles(Arrays.asList(dup, felix.tests), ctx);
        assertEquals(Bundle.RESOLVED, felix.tests.getState());
        // Unknown names are skipped, and the result lists only the bundles actually started.
        assertEquals(Collections.singletonList(felix.tests), OsgiUtils.startBundles(Arrays.asList(TESTS, "no.such.bundle"), ctx));
        // felix.tests is already ACTIVE, so nothing is started and the list is empty. The bundle
        // is left running for other tests.
        assertEquals(Collections.emptyList(), OsgiUtils.startBundles(Arrays.asList(TESTS), ctx));
    }

    @Test
    public void testChecksBundleFiles() throws Exception {
        OsgiUtils.checkValidOsgiBundle(FelixFixture.utilJar());
        assertEquals(FelixFixture.UTIL, OsgiUtils.deriveSymbolicNameFrom(FelixFixture.utilJar()));
        // The JUnit jar on the class path is expected to fail the check, along with a missing file
        // and a directory.
        File plainJar = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (File f : new File[] {new File("target/no-such.jar"), new File("target"), plainJar}) {
            try {
                OsgiUtils.checkValidOsgiBundle(f);
                fail(f.toString());
            } catch (IOException e) {
            }
        }
    }

    @Test
    public void testToothlessBundleContextInstallsNothing() throws Exception {
        ToothlessBundleContext toothless = new ToothlessBundleContext(ctx);
        assertNull(toothless.installBundle("other", new ByteArrayInputStream(FelixFixture.testsJar(TESTS))));
        // getBundles is passed through to the wrapped context unchanged.
        assertArrayEquals(ctx.getBundles(), toothless.getBundles());
        assertSame(felix.tests.loadClass(BAR), OsgiUtils.loadClass(TESTS, BAR, toothless));
    }
}

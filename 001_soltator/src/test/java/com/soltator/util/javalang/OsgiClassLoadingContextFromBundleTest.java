/*
 * Checks OsgiClassLoadingContextFromBundle against a Felix fixture started once for the class.
 * Classes from bundles get an osgi:<bundle>: prefix, and loading, resource lookup, serialization
 * and copying resolve through that prefix or through the fallback class loader. A context with a
 * null bundle context loads plainly, and the toothless wrapper loads classes but installs nothing
 * and hides its context. Tests that install, stop or register something on the shared framework
 * undo it before they end.
 */
package com.soltator.util.javalang;

import static org.junit.Assert.*;

import com.soltator.util.osgi.FelixFixture;
import com.soltator.util.osgi.tests.nonexportedpkg.Bar;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

public class OsgiClassLoadingContextFromBundleTest {
    static final String FOO = FelixFixture.FOO, BAR = FelixFixture.BAR;
    /**
     * TESTS is the prefix for the tests bundle, such as osgi:com.soltator.util.osgi.tests.
     * BAR_CLASS is Bar's resource path ending in .class.
     */
    static final String TESTS = "osgi:" + FelixFixture.TESTS, BAR_CLASS = BAR.replace('.', '/') + ".class";
    static FelixFixture felix;
    static OsgiClassLoadingContextFromBundle clc;

    @BeforeClass
    public static void startFelix() throws Exception {
        felix = new FelixFixture("clc");
        // Bar's loader is this test's class path, which the later assertions show serving
        // unprefixed names that the bundles do not export.
        clc = new OsgiClassLoadingContextFromBundle(felix.util.getBundleContext(), Bar.class.getClassLoader());
    }

    @AfterClass
    public static void stopFelix() throws Exception {
        felix.stop();
    }

    @Test
    public void testCopiesObjectsOfOtherBundles() throws Exception {
        // Covers a class in the exported package, its nested class and a class in the non-exported
        // package.
        for (String name : new String[] {FOO, FOO + "$MyNested", BAR}) {
            Object orig = felix.tests.loadClass(name).getConstructor().newInstance();
            // The nested class keeps its $ name after the bundle prefix.
            assertEquals(TESTS + ":" + name, clc.getPrefixedClassnameForLoading(orig.getClass()));
            // A round trip through serialize and instantiate must rebuild an equal object, whose
            // class has to come from the tests bundle.
            assertEquals(orig, clc.instantiate(clc.serialize(orig).getAsNewStream()));
            assertEquals(orig, clc.copy(orig));
        }
    }

    @Test
    public void testLoadsClassesByBundlePrefixPackageAdminOrFallback() throws Exception {
        assertEquals(TESTS, clc.getPrefixForLoading(felix.tests.loadClass(BAR)));
        // JDK classes get an empty prefix and their bare name.
        assertEquals("", clc.getPrefixForLoading(String.class));
        assertEquals("java.lang.String", clc.getPrefixedClassnameForLoading(String.class));
        assertSame(felix.tests.loadClass(BAR), clc.loadClass(TESTS + ":" + BAR));
        // Foo's package is exported by the tests bundle and Bar's is not. The bare Foo name
        // resolves to the bundle's class, while the bare Bar name below resolves to the class-path
        // copy.
        assertSame(felix.tests.loadClass(FOO), clc.loadClass(FOO));
        assertSame(Bar.class, clc.loadClass(BAR));
        try {
            // An unknown bundle name in the prefix gives ClassNotFoundException instead of falling
            // back.
            clc.loadClass("osgi:no.such.bundle:" + FOO);
            fail();
        } catch (ClassNotFoundException e) {
        }
    }

    @Test
    public void testGetsResources() throws Exception {
        assertEquals(felix.tests.getResource(BAR_CLASS), clc.getResource(TESTS + ":" + BAR_CLASS));
        // An unprefixed path that the util bundle holds is served from that bundle. Bar's path
        // comes from the fallback loader.
        assertEquals(felix.util.getResource("com/soltator/util/Activator.class"), clc.getResource("com/soltator/util/Activator.class"));
        assertEquals(Bar.class.getClassLoader().getResource(BAR_CLASS), clc.getResource(BAR_CLASS));
        // An absent resource gives null and an empty enumeration, not an exception.
        assertNull(clc.getResource(TESTS + ":some/absent.txt"));
        assertFalse(clc.getResources(TESTS + ":some/absent.txt").hasMoreElements());
        try {
            // osgi: followed directly by a path, with no bundle name, is rejected with
            // IllegalArgumentException.
            clc.getResource("osgi:" + BAR_CLASS);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void testInstallsStartsStopsBundlesAndGetsServices() throws Exception {
        assertTrue(clc.isOsgi());
        // installBundle leaves the new bundle INSTALLED and does not start it. It is uninstalled
        // at once so later tests see only the fixture's bundles.
        Bundle other = clc.installBundle("other", new ByteArrayInputStream(FelixFixture.testsJar(FelixFixture.TESTS)));
        assertEquals(Bundle.INSTALLED, other.getState());
        other.uninstall();
        clc.stopBundles(Collections.singletonList(felix.tests));
        assertEquals(Bundle.RESOLVED, felix.tests.getState());
        // startBundles takes symbolic names and returns the bundles it started.
        assertEquals(Collections.singletonList(felix.tests), clc.startBundles(Collections.singletonList(FelixFixture.TESTS)));
        // Registered through the framework's own context. The finally unregisters it so other
        // tests on the shared framework do not see it.
        ServiceRegistration<?> reg = felix.framework.getBundleContext().registerService(CharSequence.class.getName(), "svc",
                new Hashtable<>(Collections.singletonMap("name", "x")));
        try {
            assertEquals(Collections.singletonList("svc"), clc.getServices(CharSequence.class.getName(), "(name=x)"));
            // A filter with no match gives an empty list, not null.
            assertEquals(Collections.emptyList(), clc.getServices(CharSequence.class.getName(), "(name=y)"));
        } finally {
            reg.unregister();
        }
    }

    @Test
    public void testWithoutBundleContextLoadsPlainly() throws Exception {
        OsgiClassLoadingContextFromBundle plain = new OsgiClassLoadingContextFromBundle(null, Bar.class.getClassLoader());
        assertFalse(plain.isOsgi());
        // With no bundle context the prefix is ignored, and Bar comes from the fallback loader.
        assertSame(Bar.class, plain.loadClass(TESTS + ":" + BAR));
        assertEquals("", plain.getPrefixForLoading(Bar.class));
        assertEquals(BAR, plain.getPrefixedClassnameForLoading(Bar.class));
        assertEquals(Bar.class.getClassLoader().getResource(BAR_CLASS), plain.getResource(TESTS + ":" + BAR_CLASS));
        // Without OSGi, install returns null, and service lookup and starting return empty lists.
        assertNull(plain.installBundle("other", new ByteArrayInputStream(new byte[0])));
        assertTrue(plain.getServices(CharSequence.class.getName(), null).isEmpty());
        assertTrue(plain.startBundles(Collections.singletonList(FelixFixture.TESTS)).isEmpty());
    }

    @Test
    public void testToothlessTwinInstallsNothingAndHidesBundleContext() throws Exception {
        OsgiClassLoadingContextToothless toothless = new OsgiClassLoadingContextToothless(clc);
        // Counting the bundles before and after shows that the toothless install left the
        // framework unchanged.
        int bundles = felix.framework.getBundleContext().getBundles().length;
        assertNull(toothless.installBundle("other", new ByteArrayInputStream(FelixFixture.testsJar(FelixFixture.TESTS))));
        assertEquals(bundles, felix.framework.getBundleContext().getBundles().length);
        assertSame(felix.tests.loadClass(BAR), toothless.loadClass(TESTS + ":" + BAR));
        assertTrue(toothless.isOsgi());
        try {
            toothless.getBundleContext();
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }
}

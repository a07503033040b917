/*
 * Drives BundleManager over an OSGi class-loading context on a Felix fixture shared by the class.
 * It installs single bundles and bundle sets, where per-entry failures are reported, starts
 * bundles by symbolic name, and stops and uninstalls the bundles it installed. Services load by
 * filter, with a fallback class instantiated when none match. A manager over a plain Java context
 * installs nothing but still loads the fallback class.
 */
package com.soltator.util.osgi;

import static org.junit.Assert.*;

import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.JavaClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

public class BundleManagerTest {
    /**
     * CS is the service name used in registrations. LIST names the fallback class, ArrayList,
     * which has a public no-argument constructor.
     */
    static final String CS = CharSequence.class.getName(), LIST = ArrayList.class.getName();
    static FelixFixture felix;
    static BundleManager manager;

    @BeforeClass
    public static void startFelix() throws Exception {
        felix = new FelixFixture("manager");
        manager = new BundleManager(new OsgiClassLoadingContextFromBundle(felix.util.getBundleContext(), BundleManagerTest.class.getClassLoader()));
    }

    @AfterClass
    public static void stopFelix() throws Exception {
        felix.stop();
    }

    @Test
    public void testInstallsStartsStopsAndUninstallsBundles() throws Exception {
        Bundle one = manager.installBundle("one", new ByteArrayInputStream(FelixFixture.testsJar("b.one")));
        Map<String, VirtualResource> set = new LinkedHashMap<>();
        set.put("two", new VirtualResource(FelixFixture.testsJar("b.two")));
        // Three bytes are not a jar and the file does not exist. The assertions below expect a
        // BundleException and an IOException for them.
        set.put("broken", new VirtualResource(new byte[] {1, 2, 3}));
        set.put("unreadable", new VirtualResource(new File("target/no-such.jar")));
        Map<String, Throwable> errors = new HashMap<>();
        // Each failure is stored in errors under its set key and does not stop the other entries.
        // Only the bundles that installed are returned.
        Collection<Bundle> installed = manager.installBundles(new BundleSet(set), errors);
        assertEquals(1, installed.size());
        Bundle two = installed.iterator().next();
        assertEquals("b.two", two.getSymbolicName());
        assertEquals(2, errors.size());
        assertTrue(errors.get("broken") instanceof BundleException);
        assertTrue(errors.get("unreadable") instanceof IOException);

        // Started bundles come back in the order their names were given.
        assertEquals(Arrays.asList(one, two), manager.startBundles(Arrays.asList("b.one", "b.two")));
        assertEquals(Bundle.ACTIVE, two.getState());
        manager.stopAllBundles();
        assertEquals(Bundle.RESOLVED, one.getState());
        assertEquals(Bundle.RESOLVED, two.getState());
        manager.uninstallAllBundles();
        assertEquals(Bundle.UNINSTALLED, one.getState());
        assertEquals(Bundle.UNINSTALLED, two.getState());
    }

    @Test
    public void testLoadsRegisteredServicesElseFallbackClass() throws Exception {
        ServiceRegistration<?> reg = felix.framework.getBundleContext().registerService(CS, "svc",
                new Hashtable<>(Collections.singletonMap("name", "x")));
        try {
            // The filter matches the name property given at registration.
            assertEquals("svc", manager.loadService(CharSequence.class, CS, "(name=x)"));
            assertEquals(Collections.singletonList("svc"), manager.loadServices(CS, "(name=x)"));
            // With no match and a fallback class name, a new instance of that class is returned,
            // here an empty ArrayList.
            assertEquals(new ArrayList<>(), manager.loadService(Object.class, CS, "(name=y)", LIST));
            // No match and no fallback gives null.
            assertNull(manager.loadService(CharSequence.class, CS, "(name=y)"));
            try {
                // A fallback class that cannot be loaded surfaces as a RuntimeException.
                manager.loadService(Object.class, CS, "(name=y)", "no.such.Service");
                fail();
            } catch (RuntimeException e) {
            }
        } finally {
            // Unregistered so that other tests on the shared framework see no extra CharSequence
            // service.
            reg.unregister();
        }
    }

    @Test
    public void testPureJavaModeInstallsNothingAndLoadsFallbackClass() throws Exception {
        BundleManager plain = new BundleManager(new JavaClassLoadingContext(getClass().getClassLoader()));
        // In pure Java mode, install returns null, and installing a set, starting and service
        // lookup all return empty. The fallback class still loads, as the last line shows.
        assertNull(plain.installBundle("one", new ByteArrayInputStream(FelixFixture.testsJar("b.one"))));
        assertTrue(plain.installBundles(new BundleSet(Collections.singletonMap("two", new VirtualResource(new byte[0])))).isEmpty());
        assertTrue(plain.startBundles(Arrays.asList("b.one")).isEmpty());
        assertTrue(plain.loadServices(CS, null).isEmpty());
        assertEquals(new ArrayList<>(), plain.loadService(Object.class, CS, null, LIST));
    }
}

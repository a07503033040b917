/*
 * Starts an embedded Felix with the util bundle while capturing standard error, so the activator's
 * start log line can be checked. It then checks that the bundle is ACTIVE and that its
 * class-loading defaults are the OSGi variants. It also checks that the activator exposes the
 * bundle's own context and that stopping the bundle returns it to RESOLVED.
 */
package com.soltator.util;

import static org.junit.Assert.*;

import com.soltator.util.osgi.FelixFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.LogManager;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class ActivatorTest {

    @Test
    public void testBundleStartsAndStopsInFelix() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Only the fixture's construction is captured. The finally restores the real stream even
        // if startup throws.
        System.setErr(new PrintStream(log, true));
        FelixFixture felix;
        try {
            felix = new FelixFixture("activator");
        } finally {
            System.setErr(err);
        }
        try {
            Bundle util = felix.util;
            assertEquals(Bundle.ACTIVE, util.getState());
            assertTrue(log.toString(), log.toString().contains(
                    " INFO com.soltator.util.Activator: Starting Cloudsoft Util OSGi bundle com.soltator.util_1.0.0.SNAPSHOT"));
            Class<?> defaults = util.loadClass("com.soltator.util.javalang.ClassLoadingContext$Defaults");
            assertEquals("com.soltator.util.javalang.OsgiClassLoadingContextFromBundle",
                    defaults.getMethod("getDefaultClassLoadingContext").invoke(null).getClass().getName());
            assertEquals("com.soltator.util.javalang.OsgiClassLoadingContextToothless",
                    defaults.getMethod("getToothlessClassLoadingContext").invoke(null).getClass().getName());
            // Activator is loaded through the bundle, not through this test's loader, so the
            // static read is the bundle's own copy holding the context set inside Felix.
            assertSame(util.getBundleContext(), util.loadClass(Activator.class.getName()).getMethod("getBundleContext").invoke(null));
            util.stop();
            assertEquals(Bundle.RESOLVED, util.getState());
        } finally {
            felix.stop();
            // Re-reads the java.util.logging configuration once the framework has stopped, so
            // later tests start from the configured logging state.
            LogManager.getLogManager().readConfiguration();
        }
    }
}

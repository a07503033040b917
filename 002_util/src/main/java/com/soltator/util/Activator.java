/*
 * On start, stores the bundle context in a static field and installs an OSGi class-loading context
 * built from this bundle as the default. It then sets up logging with a one-line formatter and
 * logs the startup. getBundleContext reads the stored context back. stop does nothing, so the
 * field keeps its last value.
 */
package com.soltator.util;

import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.logging.SimpleOneLineLogFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    
    private static final Logger LOG = Loggers.getLogger(Activator.class);
    private static BundleContext bc = null;
    public void start(BundleContext context) throws Exception {
        
        bc = context;
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(
                new OsgiClassLoadingContextFromBundle(context, Activator.class.getClassLoader()));
        
        // setup logging
        LoggingUtils.Setup.setDefault(Activator.class.getClassLoader());
        LoggingUtils.Setup.forceFormatterEverywhere(new SimpleOneLineLogFormatter());
        LoggingUtils.logPluginStartup(LOG, Level.INFO, "Cloudsoft Util", context);
    }

    public void stop(BundleContext context) throws Exception {
    }

    /** use sparingly! */
    public static BundleContext getBundleContext() {
        // Null until start has run.
        return bc;
    }
    
}

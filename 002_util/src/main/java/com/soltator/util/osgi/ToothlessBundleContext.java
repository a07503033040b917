/*
 * Wraps an existing BundleContext and takes all other behaviour from DelegatingBundleContext,
 * except installBundle, which only logs the requested id and installs nothing.
 */
package com.soltator.util.osgi;

import com.soltator.util.Loggers;

import java.io.InputStream;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * If you want to delegate to an existing {@link BundleContext} but override installBundle.
 *
 */
public class ToothlessBundleContext extends DelegatingBundleContext {

    private static final Logger LOG = Loggers.getLogger(ToothlessBundleContext.class);
    
    public ToothlessBundleContext(BundleContext delegate) {
        super(delegate);
    }

    @Override
    public Bundle installBundle(String bundleId, InputStream source) throws BundleException {
        LOG.info("LocalhostBundleContext simulate installBundle "+bundleId);
        // Callers get null instead of a Bundle and must handle it.
        return null;
    }
}

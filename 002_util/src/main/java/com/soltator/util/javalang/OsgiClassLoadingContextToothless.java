/*
 * Wraps another OSGi-aware context and forwards every call to it unchanged, with two exceptions:
 * installBundle only logs at FINE and returns null, and getBundleContext throws
 * UnsupportedOperationException. Holders of this wrapper can load classes, serialize values, query
 * services and start or stop bundles through the delegate, but they cannot install bundles or get
 * the bundle-context.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.io.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Implementation of {@link ClassLoadingContext} that delegates to another context,
 * but does not install bundles (a no-op returning null) and does not expose a
 * bundle-context ({@link #getBundleContext()} throws {@link UnsupportedOperationException}).
 */
public class OsgiClassLoadingContextToothless implements OsgiAwareClassLoadingContext {

    private static final Logger LOG = Loggers.getLogger(OsgiClassLoadingContextToothless.class);

    /**
     * Receives every call except installBundle and getBundleContext. It is never replaced after
     * construction.
     */
    private final OsgiAwareClassLoadingContext delegate;

    public OsgiClassLoadingContextToothless(@NonNull OsgiAwareClassLoadingContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public Bundle installBundle(String location, InputStream bundleStream) throws BundleException {
        // The level check avoids building the log message when FINE is disabled.
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("Toothless bundle context, no-op for simulated installation of bundle " + location);
        
        return null;
    }

    @Override
    public BundleContext getBundleContext() {
        // Callers must not rely on a bundle-context here, even when isOsgi returns true.
        throw new UnsupportedOperationException();
    }

    @Override
    public URL getResource(String name) throws IOException {
        return delegate.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return delegate.getResources(name);
    }

    @Override
    public String getPrefixForLoading(Class<?> cl) {
        return delegate.getPrefixForLoading(cl);
    }

    @Override
    public Class<?> loadClass(String prefix, String className) throws ClassNotFoundException {
        return delegate.loadClass(prefix, className);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return delegate.loadClass(name);
    }

    @Override
    public String getPrefixedClassnameForLoading(Class<?> clazz) {
        return delegate.getPrefixedClassnameForLoading(clazz);
    }

    @Override
    public Object instantiate(String serializedForm) throws ReflectionUtils.ReflectionNotFoundException {
        return delegate.instantiate(serializedForm);
    }

    @Override
    public Object instantiate(InputStream in) throws IOException, ClassNotFoundException {
        return delegate.instantiate(in);
    }

    @Override
    public StreamSource serialize(Object val) {
        return delegate.serialize(val);
    }

    @Override
    public <T> T copy(T original) {
        return delegate.copy(original);
    }

    @Override
    public <T> List<T> getServices(String clazz, String filter) {
        return delegate.<T>getServices(clazz, filter);
    }

    @Override
    public Class<?> loadClassNonOsgi(String classToLoad) throws ClassNotFoundException {
        return delegate.loadClassNonOsgi(classToLoad);
    }

    @Override
    public Collection<Bundle> startBundles(Collection<String> osgiBundles) {
        // Starting and stopping bundles still reach the delegate. Only installation is suppressed.
        return delegate.startBundles(osgiBundles);
    }

    @Override
    public void stopBundles(Collection<Bundle> osgiBundles) {
        delegate.stopBundles(osgiBundles);
    }

    @Override
    public boolean isOsgi() {
        // Reports the delegate's value, so this may be true even though getBundleContext throws.
        return delegate.isOsgi();
    }

    @Override
    public boolean hasOsgiServiceRegistry() {
        return delegate.hasOsgiServiceRegistry();
    }
}

package com.soltator.util.javalang;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * A {@link ClassLoadingContext} that can also install, start and stop bundles and look up services,
 * when running in OSGi.
 */
public interface OsgiAwareClassLoadingContext extends ClassLoadingContext {

    public BundleContext getBundleContext();

    /** May return null if the bundle was not installed (e.g. not running in OSGi). */
    public Bundle installBundle(String location, InputStream bundleStream) throws BundleException;

    public Collection<Bundle> startBundles(Collection<String> osgiBundles);

    public void stopBundles(Collection<Bundle> osgiBundles);

    public <T> List<T> getServices(String clazz, String filter);

    /** Loads the class without reference to any bundle. */
    public Class<?> loadClassNonOsgi(String classToLoad) throws ClassNotFoundException;

    public boolean isOsgi();

    public boolean hasOsgiServiceRegistry();
}

/*
 * Tracks the OSGi bundles installed and started through one ClassLoadingContext, and loads
 * services either from the OSGi service registry or by instantiating a fallback class. Every
 * operation first asks whether the context is an OsgiAwareClassLoadingContext that reports OSGi,
 * or a service registry for service lookups. When it does not, bundle calls log a warning and
 * return null or an empty list, while service loading falls back to ordinary classloading. Bundles
 * installed or started here are remembered until uninstallAllBundles or stopAllBundles, so
 * teardown acts only on what this instance recorded.
 */
package com.soltator.util.osgi;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class BundleManager {
    private static final Logger LOG = Loggers.getLogger(BundleManager.class);
    
    private final ClassLoadingContext classLoadingContext;
    /**
     * Appended to by both install methods, and only with non-null bundles; emptied by
     * uninstallAllBundles.
     */
    private final Collection<Bundle> installedBundles = new ArrayList<Bundle>();
    /**
     * Filled from whatever the context's startBundles returns; emptied by stopAllBundles.
     */
    private final Collection<Bundle> activatedBundles = new ArrayList<Bundle>();
    
    public BundleManager(ClassLoadingContext classLoadingContext) {
        this.classLoadingContext = classLoadingContext;
    }

    /**
     * Any context that is not OSGi-aware, including null since instanceof is then false, counts as
     * pure Java mode.
     */
    private static boolean isOsgi(ClassLoadingContext classloadingContext) {
        if (classloadingContext instanceof OsgiAwareClassLoadingContext) {
            if (((OsgiAwareClassLoadingContext)classloadingContext).isOsgi()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The service methods check this instead of isOsgi, so bundle handling and service lookup can
     * take different branches for the same context.
     */
    private static boolean hasOsgiServiceRegistry(ClassLoadingContext classloadingContext) {
        if (classloadingContext instanceof OsgiAwareClassLoadingContext) {
            if (((OsgiAwareClassLoadingContext)classloadingContext).hasOsgiServiceRegistry()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers get a read-only view of the live list, so later installs show through it.
     */
    protected Collection<Bundle> getInstalledBundles() {
        return Collections.unmodifiableCollection(installedBundles);
    }

    protected Collection<Bundle> getActivatedBundles() {
        return Collections.unmodifiableCollection(activatedBundles);
    }

    /**
     * Adds the given bundle.
     * 
     * @throws BundleException if encounters an unexpected exception
     */
    public Bundle installBundle(String bundleSymbolicName, InputStream bundleStream) throws BundleException {
        // A null bundle from the context is handed back to the caller unchanged but is not
        // recorded.
        if (isOsgi(classLoadingContext)) {
            OsgiAwareClassLoadingContext osgiAwareClassLoadingContext = (OsgiAwareClassLoadingContext) classLoadingContext;
            Bundle bundle = osgiAwareClassLoadingContext.installBundle(bundleSymbolicName, bundleStream);

            if (bundle != null) {
                installedBundles.add(bundle);
            } else {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Did not install bundle: "+bundleSymbolicName);
            }
            
            return bundle;
        } else {
            // In pure Java mode the stream is left unread and null is returned rather than an
            // exception thrown.
            LOG.warning("Cannot install requested OSGi bundle "+bundleSymbolicName+"; this is running in pure java mode");
            return null;
        }
    }

    /**
     * Adds all the given bundles, logging any per-bundle errors as warnings.
     */
    public Collection<Bundle> installBundles(BundleSet bundleSet) {
        Map<String,Throwable> errors = new HashMap<String,Throwable>();
        Collection<Bundle> bundles = installBundles(bundleSet, errors);
        // Errors are keyed by symbolic name; an IOException means the bundle's resource could not
        // be read, while anything else came from the install itself.
        for (Entry<String, Throwable> error : errors.entrySet()) {
            if (error.getValue() instanceof IOException) {
                LOG.log(Level.WARNING, "Exception trying to read bundle: "+error.getKey(), error.getValue());
            } else {
                LOG.log(Level.WARNING, "Exception trying to install bundle: "+error.getKey(), error.getValue());
            }
        }
        return bundles;
    }

    public Collection<Bundle> installBundles(BundleSet bundleSet, Map<String,Throwable> errors) {
        LOG.finer("Installing bundles: "+bundleSet.getBundleIds());
        if (isOsgi(classLoadingContext)) {
            OsgiAwareClassLoadingContext osgiAwareClassLoadingContext = (OsgiAwareClassLoadingContext) classLoadingContext;
            Collection<Bundle> result = new ArrayList<Bundle>();
            for (Entry<String, VirtualResource> entry : bundleSet.getBundles().entrySet()) {
                String bundleSymbolicName = entry.getKey();
                // A failure on one bundle is put into errors and the loop goes on, so one bad
                // entry does not stop the others from installing.
                try {
                    Bundle bundle = osgiAwareClassLoadingContext.installBundle(bundleSymbolicName, entry.getValue().getAsStream());

                    if (bundle != null) {
                        result.add(bundle);
                    } else {
                        if (LOG.isLoggable(Level.FINE)) LOG.fine("Did not install bundle: "+bundleSymbolicName);
                    }
                    
                } catch (BundleException e) {
                    errors.put(bundleSymbolicName, e);
                } catch (IOException e) {
                    errors.put(bundleSymbolicName, e);
                }
            }

            // Only successful, non-null installs reach result, and they are recorded all at once
            // after the loop.
            installedBundles.addAll(result);
            return result;
        } else {
            // The warning fires only when bundles were actually requested, so an empty set stays
            // silent.
            if (!bundleSet.isEmpty()) {
                LOG.warning("Cannot install requested OSGi bundles "+bundleSet.getBundleIds()+"; this is running in pure java mode");
            }
            return Collections.emptyList();
        }
    }
    
    /**
     * Uninstalls all bundles installed by this manager.
     */
    public void uninstallAllBundles() {
        LOG.finer("Uninstalling bundles: "+installedBundles);
        // A bundle that fails to uninstall, whether from a BundleException or an
        // IllegalStateException such as already being uninstalled, is logged and skipped.
        for (Bundle bundle : installedBundles) {
            try {
                bundle.uninstall();
            } catch (BundleException e) {
                LOG.log(Level.WARNING, "Exception trying to uninstall bundle: "+bundle.getBundleId(), e);
            } catch (IllegalStateException e) {
                LOG.log(Level.WARNING, "Exception trying to uninstall bundle: "+bundle.getBundleId(), e);
            }   
        }
        // Cleared even when some uninstalls failed, so those bundles are no longer tracked.
        installedBundles.clear();
    }

    /**
     * Start the named bundles.
     */
    public Collection<Bundle> startBundles(Collection<String> bundleIds) {
        LOG.finer("Starting bundles: "+bundleIds);
        if (isOsgi(classLoadingContext)) {
            // Only the bundles the context reports as started are tracked, not every requested id.
            Collection<Bundle> newBundles = ((OsgiAwareClassLoadingContext)classLoadingContext).startBundles(bundleIds);
            activatedBundles.addAll(newBundles);
            return newBundles;
        } else {
            if (!bundleIds.isEmpty()) {
                LOG.warning("Cannot load requested OSGi bundles "+bundleIds+"; this is running in pure java mode");
            }
            return Collections.emptyList();
        }
    }

    public void stopAllBundles() {
        LOG.finer("Stopping bundles: "+activatedBundles);
        if (isOsgi(classLoadingContext)) {
            ((OsgiAwareClassLoadingContext)classLoadingContext).stopBundles(activatedBundles);
        } else {
            if (!activatedBundles.isEmpty()) {
                LOG.warning("Cannot stop requested OSGi bundles "+activatedBundles+"; this is running in pure java mode");
            }
        }
        // Cleared in both modes, so a second call has nothing to stop.
        activatedBundles.clear();
    }
    
    /**
     * Load a service - equivalent to <code>loadService(osgiServiceClass, osgiServiceName, osgiFilter, null)</code>.
     */
    public <T> T loadService(Class<T> osgiServiceType, String osgiServiceName, String osgiFilter) {
        return loadService(osgiServiceType, osgiServiceName, osgiFilter, null);
    }
    
    /**
     * Static, so it is shared by every BundleManager: only the first fallback load without OSGi
     * logs at info, and later ones log at fine.
     */
    private static boolean loggedNonOsgi = false;

    /**
     * With a registry, the first matching service wins; if none is found and fallbackClassToLoad
     * is null, null is returned after the warning. Without a registry and with no fallback, null
     * is returned silently. For example, an empty registry result with fallback "a.B" logs a
     * warning, then returns a new a.B built through its no-argument constructor.
     */
    public <T> T loadService(Class<T> osgiServiceType, String osgiServiceName, String osgiFilter, @Nullable String fallbackClassToLoad) {
        T result = null;
        if (hasOsgiServiceRegistry(classLoadingContext)) {
            List<Object> services = ((OsgiAwareClassLoadingContext) classLoadingContext).getServices(osgiServiceName, osgiFilter);
            if (!services.isEmpty()) {
                // The cast is unchecked, so a service of the wrong type only fails with a
                // ClassCastException where the caller uses the result.
                result = (T) services.get(0);
            }
            if (result == null) {
                LOG.warning("Unable to find service "+osgiServiceName+" with filter "+osgiFilter+", falling back to POJO load of class "+fallbackClassToLoad);
                if (fallbackClassToLoad != null) {
                    try {
                        // Uses the context's loadClassNonOsgi here, whereas the branch without a
                        // registry uses plain loadClass.
                        Class<? extends T> clazz = (Class<? extends T>) ((OsgiAwareClassLoadingContext) classLoadingContext).loadClassNonOsgi(fallbackClassToLoad);
                        result = clazz.newInstance();
                    } catch (Exception e) {
                        // The underlying cause is only visible in this fine-level log entry.
                        if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "Failed to load service by falling back to standard classloading of "+fallbackClassToLoad, e);
                        throw ExceptionUtils.throwRuntime("Failed to load service "+osgiServiceName+" with filter "+osgiFilter+" and default class "+fallbackClassToLoad);
                    }
                }
            }
        } else if (fallbackClassToLoad != null) {
            if (!loggedNonOsgi) {
                LOG.info("OSGi not running, will load service " + osgiServiceName
                        + "(" + osgiFilter + ") as class " + fallbackClassToLoad
                        + " (subsequent messages logged at 'fine' level)");
                loggedNonOsgi = true;
            } else {
                LOG.fine("OSGi not running, will load service " + osgiServiceName
                        + "(" + osgiFilter + ") as class " + fallbackClassToLoad);
            }
            try {
                Class<? extends T> clazz = (Class<? extends T>) classLoadingContext.loadClass(fallbackClassToLoad);
                result = clazz.newInstance();
            } catch (Exception e) {
                // Any failure to load or instantiate the fallback class becomes a runtime
                // exception carrying the cause.
                throw ExceptionUtils.throwRuntime("Failed (in non-osgi mode) to load service "+osgiServiceName+" with filter "+osgiFilter+" and default class "+fallbackClassToLoad, e);
            }
        }
        return result;
    }

    /**
     * The clazz string is passed to getServices as the service name; without a registry the result
     * is always an empty, immutable list.
     */
    public <T> List<T> loadServices(String clazz, String filter) {
        if (hasOsgiServiceRegistry(classLoadingContext)) {
            return ((OsgiAwareClassLoadingContext) classLoadingContext).getServices(clazz, filter);
        } else {
            return Collections.emptyList();
        }
    }
}

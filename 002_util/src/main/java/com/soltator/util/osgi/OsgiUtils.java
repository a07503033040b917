/*
 * Static helpers for working with an OSGi framework through a BundleContext: finding bundles by
 * symbolic name, fetching services, loading classes and resources from a bundle, and starting,
 * stopping and installing bundles. Bundle lookups scan the array from getBundles on every call and
 * match on exact symbolic-name equality, so nothing is cached. Most lookups tolerate a null
 * context by returning null or an empty result. Serialization goes through OsgiObjectOutputStream
 * and OsgiObjectInputStream, and copy uses one ClassLoadingContext for both directions.
 */
package com.soltator.util.osgi;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayOutputStream;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OsgiUtils {

    private static final Logger LOG = Loggers.getLogger(OsgiUtils.class);

    /**
     * Returns the first bundle in the framework's array whose symbolic name matches. It returns
     * null for a null context, a null array or no match, and if several versions share a name,
     * array order decides which is returned.
     */
    public static Bundle getBundle(String bundleSymbolicName, @Nullable BundleContext fromContext) {
        Bundle[] bundles = fromContext!=null ? fromContext.getBundles() : null;
        if (bundles == null) {
            return null;
        }

        for (Bundle bundle : bundles) {
            if (bundle.getSymbolicName().equals(bundleSymbolicName)) {
                return bundle;
            }
        }

        return null;
    }

    /**
     * Collects every bundle with the given symbolic name, so all installed versions appear. An
     * empty list means no match, while null means there was no context or no bundle array.
     */
    public static List<Bundle> getBundles(String bundleSymbolicName, BundleContext fromContext) {
        Bundle[] bundles = fromContext!=null ? fromContext.getBundles() : null;
        if (bundles == null) {
            return null;
        }

        List<Bundle> result = new ArrayList<Bundle>();
        for (Bundle bundle : bundles) {
            if (bundle.getSymbolicName().equals(bundleSymbolicName)) {
                result.add(bundle);
            }
        }

        return result;
    }

    public static <T> T getService(Class<T> serviceClazz, Filter<T> filter, BundleContext fromContext) {
        return getService(serviceClazz.getName(), filter, fromContext);
    }

    /**
     * Fetches every reference under the class name with no LDAP filter and gets each service
     * object in reference order. It returns the first one the Filter accepts, or null when the
     * context is null, nothing is registered or nothing is accepted.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(String clazz, Filter<T> filter, BundleContext fromContext) {
        if (fromContext == null) {
            return null;
        }
        
        try {
            ServiceReference[] refs = fromContext.getAllServiceReferences(clazz, null);
            if (refs == null) {
                return null;
            }
            for (ServiceReference ref : refs) {
                Object contender = fromContext.getService(ref);
                if (filter.accept((T) contender)) {
                    return (T) contender;
                }
            }
            return null;
        } catch (InvalidSyntaxException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Here the filter is an LDAP filter string handed to the framework. A null context or no
     * matches give an empty list, because getServicesReferences never returns null.
     */
    public static <T> List<T> getServices(String clazz, String filter, BundleContext fromContext) {
        ServiceReference[] refs = getServicesReferences(clazz, filter, fromContext);

        @SuppressWarnings("unchecked")
        List<T> services = new ArrayList<T>();
        for (int i = 0; i < refs.length; i++) {
            services.add((T) fromContext.getService(refs[i]));
        }
        return services;
    }

    /**
     * Turns both a missing context and a null reference array into an empty array, so getServices
     * can loop without null checks.
     */
    private static ServiceReference[] getServicesReferences(String clazz, String filter, BundleContext fromContext) {
        if (fromContext == null) {
            return new ServiceReference[0];
        }
        
        try {
            ServiceReference[] refs = fromContext.getAllServiceReferences(clazz, filter);
            return (refs != null) ? refs : new ServiceReference[0];
        } catch (InvalidSyntaxException e) {
            // An invalid filter string is passed to ExceptionUtils.throwRuntime and its result is
            // thrown, so callers need not declare InvalidSyntaxException.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * The bundle is found by symbolic name through getBundle, so a null context and an unknown
     * name both end in ClassNotFoundException.
     */
    public static Class<?> loadClass(String bundleId, String className, @Nullable BundleContext bundleContext) throws ClassNotFoundException {
        Bundle bundle = getBundle(bundleId, bundleContext);
        if (bundle != null) {
            return loadClass(bundle, className);
        } else {
            throw new ClassNotFoundException("Unknown bundle "+bundleId+" when loading class "+className);
        }
    }

    public static Class<?> loadClass(@NonNull Bundle bundle, String originalClassName) throws ClassNotFoundException {
        return bundle.loadClass(originalClassName);
    }

    /**
     * Each call builds a new object stream, which writes its own header, so readObject must read
     * from a matching single-object stream. The flush pushes out buffered bytes and leaves the
     * caller's stream open.
     */
    public static void writeObject(Object obj, OutputStream stream, ClassLoadingContext clc) throws IOException {
        ObjectOutputStream out = new OsgiObjectOutputStream(stream, clc);
        out.writeObject(obj);
        out.flush();
    }
    
    public static Object readObject(InputStream stream, ClassLoadingContext clc) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new OsgiObjectInputStream(stream, clc);
        return in.readObject();
    }

    /**
     * Makes a deep copy by serialising orig into memory and reading it back with the same context.
     * Null yields null, and IO or class-loading failures are passed to ExceptionUtils.throwRuntime
     * and its result thrown.
     */
    public static <T> T copy(T orig, ClassLoadingContext osgiContext) {
        if (orig==null) return null;
        try {
            FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            OsgiObjectOutputStream out = new OsgiObjectOutputStream(fbos, osgiContext);
            out.writeObject(orig);
            out.flush();
            out.close();
            OsgiObjectInputStream in = new OsgiObjectInputStream(fbos.getInputStream(), osgiContext);
            return (T)in.readObject();
        } catch (IOException e) { 
            throw ExceptionUtils.throwRuntime(e);
        } catch (ClassNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * When more than one bundle shares this symbolic name, the first in the list is started and
     * returned instead of the argument. Callers should keep the returned bundle.
     */
    public static Bundle startBundle(Bundle bundle, BundleContext bundleContext) throws BundleException {
        List<Bundle> bundles = getBundles(bundle.getSymbolicName(), bundleContext);
        
        if (bundles.size() > 1) {
            Bundle first = bundles.get(0);
            LOG.info("Attempt to install a duplicate bundle '" + bundle.getSymbolicName() + "', starting oldest: " + first); 
            first.start();
            return first;
        } else {
            bundle.start();
            LOG.info("Started bundle " + bundle);
            return bundle;
        }
    }

    /**
     * Returns only the bundles this call actually started. Missing names and start failures are
     * logged and skipped so the remaining names are still tried, and bundles that are already
     * active are left alone.
     */
    public static Collection<Bundle> startBundles(Collection<String> bundleSymbolicNames, BundleContext fromContext) {
        Collection<Bundle> result = new ArrayList<Bundle>();

        for (String bundleSymbolicName : bundleSymbolicNames) {
            Bundle bundle = OsgiUtils.getBundle(bundleSymbolicName, fromContext);
            try {
                if (bundle == null) {
                    LOG.warning("Failed to find and start bundle " + bundleSymbolicName);
                } else if ((bundle.getState() & Bundle.ACTIVE) > 0) {
                    LOG.fine("Not starting bundle " + bundle + ", already in state active");
                } else {
                    bundle.start();
                    result.add(bundle);
                    LOG.info("Started bundle " + bundle);
                }
            } catch (BundleException e) {
                LOG.log(Level.WARNING, "Error starting bundle " + bundle, e);
            }
        }

        return result;
    }

    /**
     * Failures are logged rather than thrown, so one bad bundle does not stop the rest.
     * IllegalStateException covers a bundle that is already uninstalled.
     */
    public static void stopBundles(Collection<Bundle> bundles, BundleContext bundleContext) {
        for (Bundle bundle : bundles) {
            try {
                bundle.stop();
                LOG.info("Stopped bundle " + bundle);
            } catch (BundleException e) {
                LOG.log(Level.WARNING, "Error stopping bundle " + bundle, e);
            } catch (IllegalStateException e) {
                LOG.log(Level.WARNING, "Error stopping bundle " + bundle, e);
            }
        }
    }

    public static Bundle installBundle(String location, InputStream fileAsStream, BundleContext bundleContext) throws BundleException {
        Bundle result = bundleContext.installBundle(location, fileAsStream);
        // The level check avoids building the message when FINE is off.
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Installed bundle " + result);
        return result;
    }

    /**
     * Will check if a bundle can be start or not ... throw an exception if not
     */
    public static void checkValidOsgiBundle(File bundle) throws IOException {
        if (!bundle.exists()) {
            throw new IOException("Bundle does not exist: " + bundle);
        } else if (!bundle.isFile()) {
            throw new IOException("Bundle does not a file: " + bundle);
        } else if (!bundle.canRead()) {
            throw new IOException("Bundle is not readable: " + bundle);
        } else {
            // The name is discarded; this call is made only so that a bad jar, a missing manifest
            // or a missing header raises IOException.
            deriveSymbolicNameFrom(bundle);
        }
    }
    
    public static String deriveSymbolicNameFrom(File bundle) throws IOException {
        String result;
        try (JarFile jarfile = new JarFile(bundle)) {
            Manifest manifest = jarfile.getManifest();
            Attributes mainAttributes = manifest.getMainAttributes();
            String attribute = mainAttributes.getValue("Bundle-SymbolicName");
            // Drops any directives after the first semicolon, so a header of
            // my.bundle;singleton:=true gives my.bundle.
            result = attribute.split(";")[0];
        } catch (IOException | NullPointerException e) { // no manifest, or no Bundle-SymbolicName
            throw new IOException("Cannot get symbolic bundle name from file " +bundle, e);
        }
        return result;
    }
    
    public static Enumeration<URL> getResources(Bundle bundle, String name) throws IOException {
        return bundle.getResources(name);
    }

    public static Enumeration<URL> getResources(String bundleId, String name, BundleContext bundleContext) throws IOException {
        Bundle bundle = getBundle(bundleId, bundleContext);
        Enumeration<URL> result = (bundle != null) ? getResources(bundle, name) : null;
        // An unknown bundle, or one without the resource, yields an empty enumeration rather than null.
        return (result != null) ? result : new Vector<URL>().elements();
    }
}

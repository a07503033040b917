/*
 * Resolves classes and resources by name. Names of the form "osgi:bundle:path" go to the named
 * bundle through OsgiUtils. Other names go first to this context's own bundle, then, for classes
 * only, to bundles exporting the class's package, and finally to the fallback classloader. With a
 * null bundle-context, every lookup goes straight to the fallback classloader, and bundle install,
 * start, stop and service lookups return null, return an empty list or do nothing. The
 * PackageAdmin service is fetched once in the constructor and is shared by prefix generation and
 * the package-export search. Serialization, copying and instantiation hand this context to
 * OsgiObjectOutputStream, OsgiObjectInputStream, OsgiUtils.copy or JarUrlUtils.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayOutputStream;
import com.soltator.util.io.StreamSource;
import com.soltator.util.osgi.OsgiObjectInputStream;
import com.soltator.util.osgi.OsgiObjectOutputStream;
import com.soltator.util.osgi.OsgiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Implementation of {@link ClassLoadingContext} that is OSGi-aware.
 * 
 * Will delegate to OSGi when possible, and fallback to the application's
 * classloader where necessary.
 */
public class OsgiClassLoadingContextFromBundle implements OsgiAwareClassLoadingContext {

    private static final Logger LOG = Loggers.getLogger(OsgiClassLoadingContextFromBundle.class);
    
    /**
     * Separates the prefix, the bundle symbolic name and the path. It is also passed to
     * String.split as a regex, where ":" has no special meaning.
     */
    private static final String SEPARATOR = ":";
    
    /**
     * Ends with SEPARATOR, so "osgi:my.bundle:com.Foo" splits into "osgi", "my.bundle" and
     * "com.Foo", and the bundle and path are always at indexes 1 and 2.
     */
    public static final String OSGI_PREFIX = "osgi:";

    private final BundleContext bundleContext;
    
    private final PackageAdmin pkgAdmin;

    /**
     * Classloader to fall back to when loading via the bundle-context is not possible or fails.
     */
    private final ClassLoader fallbackClassLoader;

    /**
     * Creates an OsgiClassLoadingContext.
     * 
     * If the bundle-context is null, then normal classpath-based class-loading is used. That means the
     * bundle-context could be null if the application was not deployed as an OSGi bundle; or if getting
     * the bundle-context failed.
     * 
     * The fallback classloader is used should any attempts to load via the bundle-context fail.
     */
    public OsgiClassLoadingContextFromBundle(@Nullable BundleContext bundleContext, @NonNull ClassLoader fallbackClassLoader) {
        this.bundleContext = bundleContext;
        // Looked up only when a bundle-context exists. getPrefixForLoading and
        // getPrefixedClassnameForLoading dereference it whenever the context is non-null.
        this.pkgAdmin = (bundleContext == null) ? null : (PackageAdmin) bundleContext.getService(bundleContext.getServiceReference(PackageAdmin.class.getName()));
        this.fallbackClassLoader = fallbackClassLoader;
    }

    @Override
    public BundleContext getBundleContext() {
        return bundleContext;
    }

    @Override
    public URL getResource(String name) throws IOException {
        // Uses the same prefix rules as getResources and returns the first match, or null when
        // nothing matches.
        Enumeration<URL> results = getResources(name);
        if (results.hasMoreElements()) {
            return results.nextElement();
        } else {
            return null;
        }
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        if (name.startsWith(OSGI_PREFIX)) {
            // Ensure number of arguments, and that there are no spaces in the path.
            // Otherwise we would get confused by "osgi:some.name.thing" being a valid 
            // protocol when simply trying to load the path "osgi:blah".
            String regexPart = "[^"+SEPARATOR+"\\s]+";
            // Each part excludes colons and whitespace. "osgi:my.bundle:a/b.txt" passes, while
            // "osgi:blah" and "osgi:a:b:c" are rejected.
            if (name.matches(OSGI_PREFIX+""+regexPart+""+SEPARATOR+""+regexPart))
                ;
            else {
                throw new IllegalArgumentException("malformed osgi resource path="+name+"; should be of the form "+OSGI_PREFIX+"my.bundle"+SEPARATOR+"com.my.resource");
            }
            
            // The pattern check above guarantees exactly three parts here.
            String[] splitName = name.split(SEPARATOR);
            return getResourcesTryOsgi(splitName[1], splitName[2]);
        } else if (name.startsWith(SEPARATOR)) {
            // A bare leading separator means no bundle is given, so ":a/b.txt" is looked up as
            // "a/b.txt".
            name = name.substring(1);
        }
        return getResourcesNoBundle(name);
    }
    
    protected Enumeration<URL> getResourcesTryOsgi(String bundle, String name) throws IOException {
        // Without a bundle-context, the bundle name is dropped and only the path is searched.
        if (bundleContext != null) {
            return OsgiUtils.getResources(bundle, name, bundleContext);
        } else {
            return getResourcesNoBundle(name);
        }
    }
    
    protected Enumeration<URL> getResourcesNoBundle(String name) throws IOException {
        if (bundleContext != null) {
            try {
                // Searches this context's own bundle. A null result or any exception falls through
                // to the fallback classloader.
                Enumeration<URL> result = OsgiUtils.getResources(bundleContext.getBundle(), name);
                if (result != null) return result;
            } catch (Exception e) {
                // fallthru to next attempt
            }
        }
        return fallbackClassLoader.getResources(name);
    }
    
    @Override
    public String getPrefixForLoading(Class<?> cl) {
        // Without OSGi, classes carry no prefix, so loadClass(prefix, name) takes its no-bundle
        // path.
        if (!isOsgi()) return "";
        
        Bundle b = pkgAdmin.getBundle(cl);
        if (b == null) return "";
        // The prefix has no trailing separator, for example "osgi:my.bundle", which
        // loadClass(String, String) splits back into the bundle name.
        return OSGI_PREFIX+""+(b.getSymbolicName());
    }

    @Override
    public Class<?> loadClass(String prefix, String className) throws ClassNotFoundException {
        // A null or empty prefix means no bundle was recorded for the class.
        if (prefix == null || prefix.length() == 0) {
            return loadClassNoBundle(className);
        } else {
            String bundleName = prefix;
            // A prefix without "osgi:" or a leading ":" is taken as the bundle name itself.
            // "osgi:my.bundle" and ":my.bundle" both give "my.bundle" at index 1.
            if (prefix.startsWith(OSGI_PREFIX) || prefix.startsWith(SEPARATOR)) {
                String[] splitPrefix = prefix.split(SEPARATOR);
                bundleName = splitPrefix[1];
            }
            return loadClassTryOsgi(bundleName, className);
        }
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Unlike getResources, the format is not checked before splitting. "osgi:a:com.Foo" loads
        // com.Foo from bundle a.
        if (name.startsWith(OSGI_PREFIX)) {
            String[] splitName = name.split(SEPARATOR);
            return loadClassTryOsgi(splitName[1], splitName[2]);
        } else if (name.startsWith(SEPARATOR)) {
            name = name.substring(1);
        }
        return loadClassNoBundle(name);
    }
    
    protected Class<?> loadClassTryOsgi(String bundle, String name) throws ClassNotFoundException {
        // Without a bundle-context, the bundle name is ignored and the class is resolved through
        // the fallback path.
        if (bundleContext != null) {
            return OsgiUtils.loadClass(bundle, name, bundleContext);
        } else {
            return loadClassNoBundle(name);
        }
    }
    
    protected Class<?> loadClassNoBundle(String name) throws ClassNotFoundException {
        if (bundleContext != null) {
            try {
                // The first attempt uses this context's own bundle. Any exception triggers the
                // exported-package search below.
                return OsgiUtils.loadClass(bundleContext.getBundle(), name);
                
            } catch (Exception e) {
                if (getPackageAdmin() != null) {
                    // get package from classname of element to classload (example classname = hidden.javaapp.SimpleType1).
                    // for arrays, will be [Lhidden.javaapp.SimpleType1; so removed the leading 'L' and [
                    String strippedName = name;
                    // Array names such as "[[Lcom.x.Foo;" lose their leading brackets and the "L",
                    // giving "com.x.Foo;", whose package is "com.x". Primitive array names do not
                    // match and are left unchanged.
                    if (name.matches("\\[*L.*")) {                  
                        while (strippedName.startsWith("[")) {
                            strippedName = strippedName.substring(1);
                        }
                        strippedName = strippedName.substring(1);
                    }
                    
                    int lastDot = strippedName.lastIndexOf(".");
                    // A name with no dot is treated as being in the default package "".
                    String pkg = (lastDot >= 0) ? strippedName.substring(0, lastDot) : "";
                    
                    // get the bundle that exports the package, and try to classload with it
                    ExportedPackage[] expPkgs = getPackageAdmin().getExportedPackages(pkg);
                    if (expPkgs != null) {
                        for (ExportedPackage expPkg : expPkgs) {
                            try {
                                // Exports whose exporting bundle is null are skipped.
                                if (expPkg.getExportingBundle() == null) {
                                    continue;
                                }
                                // The first exporting bundle that loads the class wins. Failures
                                // move on to the next export.
                                return OsgiUtils.loadClass(expPkg.getExportingBundle(), name);
                            } catch (Exception e2) {
                                // fall through try next
                            }
                        }
                    }
                    LOG.warning("Failed to find class "+name+" to deserialize (no bundle specified by sender, and OSGi PackageAdmin could not find package); will fallback to Java class loader and likely fail");
                } else {
                    LOG.warning("Failed to find class "+name+" to deserialize (no bundle specified by sender, and no OSGi PackageAdmin available); will fallback to Java class loader and likely fail");
                }
            }
        }
        // Reached when there is no bundle-context or every OSGi attempt failed. The class is
        // initialized on load.
        return Class.forName(name, true, fallbackClassLoader);
    }

    @Override
    public String getPrefixedClassnameForLoading(Class<?> clazz) {
        // Outside OSGi, or for classes not owned by any bundle, the plain class name is returned.
        if (bundleContext == null) return clazz.getName();
        
        Bundle bundle = pkgAdmin.getBundle(clazz);
        if (bundle == null) return clazz.getName();

        // Produces "osgi:my.bundle:com.x.Foo", which loadClass(String) splits back into the bundle
        // and the class name.
        return OSGI_PREFIX+""+(bundle.getSymbolicName())+SEPARATOR+clazz.getName();
    }
    
    public PackageAdmin getPackageAdmin() {
        return pkgAdmin;
    }

    @Override
    public Object instantiate(String serializedForm) throws ReflectionUtils.ReflectionNotFoundException {
        return new JarUrlUtils(this).instantiate(serializedForm);
    }

    @Override
    public Object instantiate(InputStream in) throws IOException, ClassNotFoundException {
        return new OsgiObjectInputStream(in, this).readObject();
    }

    @Override
    public <T> List<T> getServices(String clazz, String filter) {
        if (bundleContext == null)
            return Collections.emptyList();
        
        return OsgiUtils.<T>getServices(clazz, filter, bundleContext);
    }

    @Override
    public Class<?> loadClassNonOsgi(String classToLoad) throws ClassNotFoundException {
        // A null prefix still goes through loadClassNoBundle, so when a bundle-context exists,
        // this context's own bundle and the exporting bundles are tried first.
        return loadClass(null, classToLoad);
    }

    @Override
    public Bundle installBundle(String location, InputStream bundleStream) throws BundleException {
        if (bundleContext == null) {
            return null;
        }
        return OsgiUtils.installBundle(location, bundleStream, bundleContext);
    }

    @Override
    public Collection<Bundle> startBundles(Collection<String> osgiBundles) {
        if (bundleContext == null) {
            return Collections.emptyList();
        }
        return OsgiUtils.startBundles(osgiBundles, bundleContext);
    }

    @Override
    public void stopBundles(Collection<Bundle> osgiBundles) {
        if (bundleContext != null) {
            OsgiUtils.stopBundles(osgiBundles, bundleContext);
        }
    }

    @Override
    public StreamSource serialize(Object val) {
        try {
            FastByteArrayOutputStream bo = new FastByteArrayOutputStream();
            OsgiObjectOutputStream os = new OsgiObjectOutputStream(bo, this);
            os.writeObject(val);
            os.flush();
            // The stream is flushed and closed before the byte array is taken, so all written
            // bytes are included.
            os.close();
            return new StreamSource.ArrayBasedStreamSource(bo.getByteArray());
            
        } catch (Exception e) {
            // Any failure is rethrown unchecked, with the value and the cause in the message.
            throw ExceptionUtils.throwRuntime("Unable to serialize "+val+": "+e, e);
        }
    }

    @Override
    public <T> T copy(T original) {
        return OsgiUtils.copy(original, this);
    }

    @Override
    public boolean isOsgi() {
        // A context counts as OSGi exactly when a bundle-context was supplied.
        if (bundleContext != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasOsgiServiceRegistry() {
        // The service registry is reached through the bundle-context, so it is available under the
        // same condition as isOsgi.
        return isOsgi();
    }
}

/*
 * Defines how the program finds resources and loads classes, either by name or by a prefix plus a
 * name. It also turns objects into and out of serialized streams or string specifications, and
 * holds the process-wide default contexts. The nested Defaults class keeps two shared static
 * contexts. Both start as the same JavaClassLoadingContext over this interface's own class loader,
 * and setDefaultClassLoadingContext replaces both together, so callers should read them through
 * the getters each time.
 */
package com.soltator.util.javalang;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.io.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public interface ClassLoadingContext {

    URL getResource(String path) throws IOException;

    public Enumeration<URL> getResources(String path) throws IOException;

    public Class<?> loadClass(String prefix, String className)
            throws ClassNotFoundException;

    public Class<?> loadClass(String classname) throws ClassNotFoundException;

    public @NonNull
    String getPrefixForLoading(@NonNull Class<?> cl);

    public @NonNull
    String getPrefixedClassnameForLoading(@NonNull Class<?> clazz);

    public StreamSource serialize(Object val);

    public Object instantiate(String serializedForm)
            throws ReflectionUtils.ReflectionNotFoundException;

    public Object instantiate(InputStream in) throws IOException,
            ClassNotFoundException;

    public <T> T copy(T original);

    static class Defaults {

        private Defaults() {
        }

        private static ClassLoadingContext defaultClassLoadingContext = new JavaClassLoadingContext(
                ClassLoadingContext.class.getClassLoader());
        /**
         * Starts as the very same object as the default context and only diverges once the setter
         * installs an OsgiAwareClassLoadingContext.
         */
        private static ClassLoadingContext toothlessClassLoadingContext = defaultClassLoadingContext;

        public static ClassLoadingContext getDefaultClassLoadingContext() {
            return defaultClassLoadingContext;
        }

        public static ClassLoadingContext getToothlessClassLoadingContext() {
            return toothlessClassLoadingContext;
        }

        public static void setDefaultClassLoadingContext(
                ClassLoadingContext defaultClassLoadingContext) {
            if (defaultClassLoadingContext == null)
                throw new NullPointerException(
                        "defaultClassLoadingContext must not be null");
            Defaults.defaultClassLoadingContext = defaultClassLoadingContext;
            // Keeps the pair in step: an OsgiAwareClassLoadingContext gets a fresh
            // OsgiClassLoadingContextToothless wrapped around it, while any other context is
            // returned by both getters.
            Defaults.toothlessClassLoadingContext = defaultClassLoadingContext instanceof OsgiAwareClassLoadingContext ? new OsgiClassLoadingContextToothless(
                    (OsgiAwareClassLoadingContext) defaultClassLoadingContext)
                    : defaultClassLoadingContext;
        }
    }
}

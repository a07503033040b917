/*
 * Builds classloaders over a fixed set of jar files and directories, and carries those classpath
 * entries inside its serialized form. Builder collects files, and build copies them into a new
 * factory. On serialization, writeReplace reads each readable jar and packs each directory into
 * jar bytes, stored in a SerializationProxy that is cached on the instance. readResolve then
 * yields a factory holding only that proxy. newClassLoader either points URLs at the original
 * files or, once a proxy is present, writes each entry to a temp jar first. In both cases the
 * returned loader searches its own URLs before its parent.
 */
package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.proc.ResourceUsageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PortableClassLoaderFactory implements Serializable, ClassLoaderFactory {

    private static final Logger LOG = Loggers.getLogger(PortableClassLoaderFactory.class);

    /**
     * Its methods are synchronized so that concurrent adds and build do not interleave. The
     * factory constructor copies the lists, so adds after build do not affect an already built
     * factory.
     */
    public static class Builder {
        private final List<File> jars = new ArrayList<File>();

        private final List<File> dirs = new ArrayList<File>();

        public synchronized Builder addJar(File f) {
            jars.add(f);
            return this;
        }

        public synchronized Builder addDirectory(File dir) {
            dirs.add(dir);
            return this;
        }

        public synchronized PortableClassLoaderFactory build() {
            return new PortableClassLoaderFactory(jars, dirs);
        }
    }

    private static final long serialVersionUID = -7862963757862339698L;

    // Keep separate lists for jars and dirs so that we can 
    // support (de)serialization - we need to know which ones were jars
    private final List<File> jars = new ArrayList<File>();
    /**
     * Stays empty, like jars, in a factory created from a proxy, which relies only on
     * serializedForm.
     */
    private final List<File> dirs = new ArrayList<File>();

    /**
     * Null until writeReplace runs or the proxy constructor sets it. Once set, this instance
     * reports isSerialized, and newClassLoader switches to the captured bytes even on the original
     * factory.
     */
    private final AtomicReference<SerializationProxy> serializedForm = new AtomicReference<SerializationProxy>();

    private static class SerializationProxy implements Serializable {

        private static final long serialVersionUID = -3680068437257229640L;

        /**
         * Jars come first in list order, then directories. URLClassLoader searches its URLs in
         * that order, which affects which duplicate class wins.
         */
        private final List<NamedBytes> classpathEntries;

        SerializationProxy(PortableClassLoaderFactory portable) {
            classpathEntries = new ArrayList<NamedBytes>();

            for (File jar : portable.jars) {
                // The stream is closed by try-with-resources. An unreadable jar is logged and
                // skipped, so the proxy can hold fewer entries than the factory had.
                try (FileInputStream in = new FileInputStream(jar)) {
                    classpathEntries.add(new NamedBytes(jar.getName(), StreamUtils
                            .getBytesFromStream(in)));
                } catch (IOException e) {
                    LOG.log(Level.INFO, "Portable classloader cannot read jar " + jar + " for serialization", e);
                }
            }
            for (File dir : portable.dirs) {
                try {
                    // Each directory's contents become jar bytes named after the directory's last
                    // path component.
                    classpathEntries.add(new NamedBytes(dir.getName(), JarCreationUtils
                            .createJarForDirectoryContents(dir)));
                } catch (IllegalArgumentException e) {
                    LOG.log(Level.INFO, "Portable classloader cannot read directory " + dir + " for serialization", e);
                } catch (IOException e) {
                    LOG.log(Level.INFO, "Portable classloader cannot read directory " + dir + " for serialization", e);
                }
            }
        }

        private Object readResolve() {
            // Deserialization always produces a proxy-backed factory. The proxy is the form that
            // gets written, and readObject on the factory rejects direct reads.
            return new PortableClassLoaderFactory(this);
        }
    }

    private static class NamedBytes implements Serializable {
        private static final long serialVersionUID = 4730264930375783078L;
        final String name;
        final byte[] data;

        public NamedBytes(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
        
        @Override
        public String toString() {
            // Used in the FINE log of newClassLoader to show each entry's name and size.
            return name+"["+ResourceUsageUtils.makeByteSizeString(data.length)+"]"; 
        }
    }

    public boolean isEmpty() {
        // A factory is empty when it has no files and either holds no proxy or its proxy captured
        // no entries. The short-circuit keeps getSerializedEntries from being called without a
        // proxy.
        if (jars.isEmpty() && dirs.isEmpty() && (!isSerialized() || getSerializedEntries().size() <= 0))
            return true;
        else
            return false;
    }

    private PortableClassLoaderFactory(List<File> jars, List<File> dirs) {
        this.jars.addAll(jars);
        this.dirs.addAll(dirs);

        StringBuilder sb = new StringBuilder();
        for (File jar : jars) {
            sb.append(jar.getName()).append(", ");
        }
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("Added jars: " + sb.toString());

        sb = new StringBuilder();
        for (File dir : dirs) {
            sb.append(dir.getAbsolutePath()).append(", ");
        }
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("Added dirs: " + sb.toString());
    }

    private PortableClassLoaderFactory(SerializationProxy proxy) {
        assert proxy != null;
        // jars and dirs stay empty, so class loading depends entirely on the proxy's byte entries.
        serializedForm.set(proxy);
    }

    @Override
    public ClassLoader newClassLoader(ClassLoader parent) {
        List<URL> urls = new ArrayList<URL>();
        if (isSerialized()) {
            // The random id keeps temp file names from different calls apart. Each call writes a
            // fresh set of temp files.
            String id = StringUtils.makeRandomId(6);

            if (LOG.isLoggable(Level.FINE))
                LOG.fine("creating new class loader (" + id + ") to access " + getSerializedEntries());

            int i = 0;
            for (NamedBytes jar : getSerializedEntries()) {
                try {
                    // With id "abc123", the second entry "lib.jar" gets the prefix
                    // "cloudsoft-url-jar-abc123-1-lib.jar" and the suffix ".jar", and
                    // createTempFile adds unique characters between them.
                    File f = File.createTempFile("cloudsoft-url-jar-" + id + "-" + (i++) + "-" + jar.name, ".jar");
                    
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.fine("writing JAR "+jar.name+" for classpath access in "+f.getAbsolutePath());
                    }
                    
                    FileOutputStream fout = new FileOutputStream(f);

                    try {
                        fout.write(jar.data);
                    } finally {
                        fout.close();
                        // Files are kept until the JVM exits, because the returned loader may read
                        // them at any time.
                        f.deleteOnExit();
                    }

                    // The "jar:" form with "!/" addresses the root of the written jar.
                    urls.add(new URL("jar:" + f.toURI() + "!/"));
                } catch (MalformedURLException e) {
                    // can this happen?
                    throw ExceptionUtils.throwRuntime(e);
                } catch (IOException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        } else {
            for (File jar : jars) {
                try {
                    // Outside the proxy case, the original jar and directory files are referenced
                    // directly and nothing is copied.
                    urls.add(jar.toURI().toURL());
                } catch (MalformedURLException e) {
                    // can this happen?
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            for (File dir : dirs) {
                try {
                    urls.add(dir.toURI().toURL());
                } catch (MalformedURLException e) {
                    // can this happen?
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        }

        // the given parent is passed as the parent classloader, not included as a URL
        return new HighPrecedenceURLClassLoader(urls.toArray(new URL[urls.size()]), parent);
    }

    private boolean isSerialized() {
        if (serializedForm.get() != null) {
            return true;
        } else
            return false;
    }

    private List<NamedBytes> getSerializedEntries() {
        // Callers check isSerialized first, so the proxy is present here.
        assert serializedForm.get() != null;
        return serializedForm.get().classpathEntries;
    }

    private Object writeReplace() {
        if (serializedForm.get() == null) {
            // compareAndSet keeps the first proxy if two threads serialize at once. Later
            // serializations reuse it, even if the files have changed since.
            serializedForm.compareAndSet(null, new SerializationProxy(this));
        }
        return serializedForm.get();
    }

    private void readObject(ObjectInputStream stream) throws InvalidObjectException {
        // Rejects a stream that contains a factory written without the proxy.
        throw new InvalidObjectException("Proxy required");
    }
    
    /**
     * Classloader that looks in its own URLs first, and only delegates to the parent
     * classloader when the class cannot be found there.
     */
    private class HighPrecedenceURLClassLoader extends URLClassLoader {

        public HighPrecedenceURLClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Matches the null check of ClassLoader.loadClass.
            if (name == null) throw new NullPointerException("Class name must not be null");
            
            // First, check if the class has already been loaded
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    // findClass searches only this loader's own URLs. If the class is not there,
                    // the superclass's parent-first lookup runs, which may find it in the parent.
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // fall through and try parent
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                // Linking is done only when requested, as in the standard loadClass contract.
                resolveClass(c);
            }
            return c;
        }
    }
}

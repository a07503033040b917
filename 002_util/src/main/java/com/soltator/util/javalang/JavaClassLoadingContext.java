/*
 * Implements ClassLoadingContext on top of one plain ClassLoader. Resources and classes come from
 * that loader, class names carry no prefix, and serialization uses Java object streams resolved
 * against the same loader. String specs are handed to a new JarUrlUtils bound to this context.
 */
package com.soltator.util.javalang;

import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamSource;
import com.soltator.util.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

public class JavaClassLoadingContext implements ClassLoadingContext {

    private final ClassLoader classLoader;

    public JavaClassLoadingContext(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public URL getResource(String name) {
        return classLoader.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return classLoader.getResources(name);
    }

    @Override
    public Class<?> loadClass(String prefix, String className) throws ClassNotFoundException {
        // The prefix is ignored, which matches the empty prefix from getPrefixForLoading and the
        // plain names from getPrefixedClassnameForLoading.
        return loadClass(className);
    }

    @Override
    public String getPrefixForLoading(Class<?> cl) {
        return "";
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // A jar: URL names a class inside a jar. For jar:file:/x/lib.jar!/com/acme/Foo.class the
        // URL kept is jar:file:/x/lib.jar!/ and the name becomes com/acme/Foo.class, then
        // com.acme.Foo. Without a '!' the index is -1, the URL is just "j", and the
        // MalformedURLException becomes ClassNotFoundException.
        if (name.startsWith("jar:")) {
            int sepCharIndex = name.indexOf('!');
            String url = name.substring(0, sepCharIndex + 2);

            URLClassLoader cl;
            try {
                // A new URLClassLoader is made on each call with this loader as parent, so classes
                // the parent can see are loaded from the parent first.
                cl = new URLClassLoader(new URL[] { new URL(url) }, classLoader);
            } catch (MalformedURLException e) {
                throw new ClassNotFoundException("Error instantiating class "
                        + name, e);
            }

            // get the class name
            name = name.substring(sepCharIndex + 2);
            name = name.replace('/', '.');
            name = StringUtils.removeFromEnd(name, ".class");
            // Drops a leading dot left when the name part itself started with '/'.
            name = StringUtils.removeFromStart(name, ".");

            return cl.loadClass(name);
        } else {
            return classLoader.loadClass(name);
        }
    }

    @Override
    public String getPrefixedClassnameForLoading(Class<?> clazz) {
        return clazz.getName();
    }

    @Override
    public Object instantiate(String serializedForm)
            throws ReflectionUtils.ReflectionNotFoundException {
        return new JarUrlUtils(this).instantiate(serializedForm);
    }

    @Override
    public Object instantiate(InputStream in) throws IOException,
            ClassNotFoundException {
        return new ObjectInputStreamWithLoader(in, classLoader).readObject();
    }

    @Override
    public StreamSource serialize(Object val) {
        assert !(val instanceof StreamSource) : "Attempt to create StreamSource from a StreamSource: "
                + val;

        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bo);
            os.writeObject(val);
            // Closing flushes the object stream into bo; reading the bytes before that could miss
            // buffered data.
            os.close();

            return new StreamSource.ArrayBasedStreamSource(bo.toByteArray());
        } catch (IOException e) {
            // Any IOException, such as NotSerializableException for a value that cannot be
            // serialized, becomes unchecked.
            throw ExceptionUtils.throwRuntime("Cannot serialize: " + val, e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T copy(T original) {
        return StreamUtils.copy(original, classLoader);
    }
}

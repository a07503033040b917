package com.soltator.util.osgi;

import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads what {@link OsgiObjectOutputStream} wrote, loading each class via the recorded prefix.
 */
public class OsgiObjectInputStream extends ObjectInputStream {

    private final ClassLoadingContext classLoadingContext;

    public OsgiObjectInputStream(InputStream in, ClassLoadingContext classLoadingContext) throws IOException {
        super(in);
        this.classLoadingContext = classLoadingContext;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String prefix = (String) readObject();
        try {
            return classLoadingContext.loadClass(prefix, desc.getName());
        } catch (ClassNotFoundException e) {
            // primitive types such as "int" are only known to the default resolution
            return super.resolveClass(desc);
        }
    }
}

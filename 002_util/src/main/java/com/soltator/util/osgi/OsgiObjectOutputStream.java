package com.soltator.util.osgi;

import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java serialization that records, for each class, the prefix (e.g. bundle) to load it from;
 * read back with {@link OsgiObjectInputStream}.
 */
public class OsgiObjectOutputStream extends ObjectOutputStream {

    private final ClassLoadingContext classLoadingContext;

    public OsgiObjectOutputStream(OutputStream out, ClassLoadingContext classLoadingContext) throws IOException {
        super(out);
        this.classLoadingContext = classLoadingContext;
    }

    @Override
    protected void annotateClass(Class<?> cl) throws IOException {
        writeObject(classLoadingContext.getPrefixForLoading(cl));
    }
}

package com.soltator.util.javalang;

public interface ClassLoaderFactory {

    /** Returns a new classloader which delegates to the given parent. */
    public ClassLoader newClassLoader(ClassLoader parent);
}

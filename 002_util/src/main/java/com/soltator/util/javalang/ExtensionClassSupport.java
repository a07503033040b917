/*
 * Keeps a list of extension objects and finds them by type. A lookup matches every registered
 * object whose class is the given type or a subtype of it, checked in the order the objects were
 * added.
 */
package com.soltator.util.javalang;

import com.soltator.util.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtensionClassSupport {

    /**
     * Copy-on-write, so lookups iterate a snapshot and do not fail with
     * ConcurrentModificationException while other threads add or remove extensions.
     */
    List<Object> registeredExtensions = new CopyOnWriteArrayList<Object>();

    public @Nullable("null only if not required and not present; otherwise throws NoSuchElementException if not found")
    <T> T getExtension(Class<? extends T> type, boolean required) {
        // Returns the first match in insertion order; with no match and required false, the caller
        // gets null.
        for (Object ext : registeredExtensions) {
            if (type.isAssignableFrom(ext.getClass())) {
                return (T) ext;
            }
        }
        if (required) {
            throw new NoSuchElementException("No extension of type "
                    + type.getName());
        }
        return null;

    }

    public <T> List<T> getExtensions(Class<? extends T> type) {
        List<T> result = new ArrayList<T>();
        for (Object ext : registeredExtensions) {
            if (type.isAssignableFrom(ext.getClass())) {
                result.add((T) ext);
            }
        }
        return result;
    }

    public void addExtension(Object ext) {
        registeredExtensions.add(ext);
    }

    public int removeExtension(Object ext) {
        int count = 0;
        // The iterator reads a snapshot, so removing from the list inside the loop is allowed.
        // Each equal entry in the snapshot is counted, and one matching element is removed per
        // hit, so an object added twice yields 2. A null ext throws NullPointerException.
        Iterator<Object> it = registeredExtensions.iterator();
        while (it.hasNext()) {
            Object ei = it.next();
            if (ext.equals(ei)) {
                registeredExtensions.remove(ei);
                count++;
            }
        }
        return count;
    }
}

/*
 * Read-only snapshot of bundle resources; both getters expose views of the same map.
 */
package com.soltator.util.osgi;

import com.soltator.util.io.VirtualResource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bundles to install, keyed by bundle symbolic name.
 */
public class BundleSet {

    private final Map<String, VirtualResource> bundles;

    /**
     * Copying into a LinkedHashMap keeps the caller's order and hides later changes to the
     * caller's map; the copy is then wrapped read-only.
     */
    public BundleSet(Map<String, VirtualResource> bundles) {
        this.bundles = Collections.unmodifiableMap(new LinkedHashMap<String, VirtualResource>(bundles));
    }

    public Set<String> getBundleIds() {
        return bundles.keySet();
    }

    public Map<String, VirtualResource> getBundles() {
        return bundles;
    }

    public boolean isEmpty() {
        return bundles.isEmpty();
    }
}

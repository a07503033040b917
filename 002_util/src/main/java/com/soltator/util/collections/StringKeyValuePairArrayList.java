/*
 * A string-typed pair list whose add and bulk-add methods all store entries as new
 * StringKeyValuePair objects built from each source pair's key and value, and never the source
 * object itself.
 */
package com.soltator.util.collections;

import java.util.Collection;

/**
 * A StringKeyValuePairList backed by a simple ArrayList.
 */
public class StringKeyValuePairArrayList extends KeyValuePairArrayList<String, String> implements StringKeyValuePairList {

    private static final long serialVersionUID = -2402389575943422431L;

    public StringKeyValuePairArrayList() {
        super();
    }

    /**
     * Accepts a list of any types through a raw cast. The elements are not checked, so their keys
     * and values must actually be Strings, or a ClassCastException occurs when they are read.
     */
    public StringKeyValuePairArrayList(KeyValuePairList<?, ?> list) {
        super();
        addAll((KeyValuePairList) list);
    }
    
    public StringKeyValuePairArrayList(KeyValuePair<String, String> first) {
        super();
        add(first);
    }
    
    public StringKeyValuePairArrayList(KeyValuePair<String, String> first, KeyValuePair<String, String> second) {
        super();
        add(first);
        add(second);
    }

    public StringKeyValuePairArrayList(KeyValuePair<String, String> first, KeyValuePair<String, String> second, KeyValuePair<String, String> ... rest) {
        super();
        add(first);
        add(second);
        addAll(rest);
    }

    public StringKeyValuePairArrayList(Collection<? extends KeyValuePair<String, String>> list) {
        super();
        addAll(list);
    }

    /**
     * Overrides the generic add so that pairs added by key and value, including those from the
     * bulk adds, are StringKeyValuePair objects.
     */
    @Override
    public void add(String key, String value) {
        super.add(new StringKeyValuePair(key, value));
    }

    @Override
    public boolean addAll(Collection<? extends KeyValuePair<String, String>> c) {
        // Rejects null pairs before adding any, so a failure leaves the list unchanged. Returns
        // true for any non-empty input.
        if (c.contains(null)) throw new NullPointerException("Key-value pairs must not be null: "+c);
        for (KeyValuePair<String, String> ci : c) {
            add(ci.getKey(), ci.getValue());
        }
        return !c.isEmpty();
    }
    
    public boolean addAll(KeyValuePair<String, String>... c) {
        for (KeyValuePair<String, String> ci : c) {
            add(ci.getKey(), ci.getValue());
        }
        return (c.length > 0);
    }

    public boolean addAll(KeyValuePairList<String, String> c) {
        for (KeyValuePair<String, String> ci : c) {
            add(ci.getKey(), ci.getValue());
        }
        return !c.isEmpty();
    }
}

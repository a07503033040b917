package com.soltator.util.collections;

import java.util.Objects;

/**
 * An immutable key and value, either of which may be null: a {@link CollectionsUtils.Pair} with
 * getters, equal to any pair (subclasses included) whose key and value are equal.
 */
public class KeyValuePair<K,V> extends CollectionsUtils.Pair<K,V> {

    private static final long serialVersionUID = -1925618392735092361L;

    public KeyValuePair(K key, V value) {
        super(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return val;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyValuePair)) return false;
        KeyValuePair<?,?> o = (KeyValuePair<?,?>) obj;
        return Objects.equals(key, o.key) && Objects.equals(val, o.val);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, val);
    }
}

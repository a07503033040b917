package com.soltator.util.collections;

import java.io.Serializable;

/**
 * An immutable key and value, either of which may be null. Equal to any pair (subclasses
 * included) whose key and value are equal.
 */
public class KeyValuePair<K,V> implements Serializable {

    private static final long serialVersionUID = -1925618392735092361L;

    private final K key;
    private final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyValuePair)) return false;
        KeyValuePair<?,?> o = (KeyValuePair<?,?>) obj;
        return (key == null ? o.key == null : key.equals(o.key)) && (value == null ? o.value == null : value.equals(o.value));
    }

    @Override
    public int hashCode() {
        return 31 * (key == null ? 0 : key.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key+"="+value;
    }
}

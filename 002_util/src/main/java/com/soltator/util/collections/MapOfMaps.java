/*
 * Keeps a two-level map from a key and a second key to a value, in a ConcurrentHashMap of
 * synchronized HashMaps. Inner maps are created on demand by getOrCreateMap, which holds the outer
 * map's lock so one key never gets two inner maps. Lookups return an empty map or null instead of
 * creating entries. unmodifiableCopy builds a detached snapshot whose maps throw on change.
 */
package com.soltator.util.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds, for each key, a map of second keys to values.
 * 
 * Method summary.
 * containsKey
 * containsValue
 * get
 * add
 * addAll
 * remove
 */
public class MapOfMaps<K,K2,V> implements Serializable {

    private static final long serialVersionUID = 4700062171027230530L;

    /**
     * Copies each inner map while holding its lock, then wraps every level as unmodifiable. As a
     * result add and addAll on the copy throw UnsupportedOperationException.
     */
    public static <K,K2,V> MapOfMaps<K,K2,V> unmodifiableCopy(MapOfMaps<K,K2,V> orig) {
        Map<K, Map<K2, V>> result = new HashMap<K, Map<K2,V>>();
        for (Map.Entry<K, Map<K2, V>> entry : orig.data.entrySet()) {
            synchronized (entry.getValue()) {
                result.put(entry.getKey(), Collections.unmodifiableMap(new HashMap<K2, V>(entry.getValue())));
            }
        }
        return new MapOfMaps<K,K2,V>(Collections.unmodifiableMap(result));
    }
    
    private volatile Map<K, Map<K2, V>> data = new ConcurrentHashMap<K, Map<K2, V>>();
    
    public MapOfMaps() {
        super();
    }
    
    private MapOfMaps(Map<K,Map<K2,V>> orig) {
        data = orig;
    }
    
    public boolean containsKey(K key) {
        return data.containsKey(key);
    }
    
    public boolean containsValue(K key, K2 key2) {
        Map<K2,V> vals = data.get(key);
        return vals != null && vals.containsKey(key2);
    }
    
    /**
     * Returns the stored inner map itself, so changes through it affect this object. A missing key
     * gives a shared empty map rather than creating one.
     */
    public Map<K2,V> get(K key) {
        Map<K2,V> result = data.get(key);
        return (result != null) ? result : Collections.<K2,V>emptyMap();
    }
    
    public V get(K key, K2 key2) {
        Map<K2,V> result = data.get(key);
        return (result != null) ? result.get(key2) : null;
    }
    
    public void add(K key, K2 key2, V value) {
        getOrCreateMap(key).put(key2, value);
    }
    
    public void addAll(K key, Map<K2,V> values) {
        getOrCreateMap(key).putAll(values);
    }
    
    public void addAll(MapOfMaps<K, K2, V> other) {
        for (Map.Entry<K, Map<K2, V>> entry : other.data.entrySet()) {
            addAll(entry.getKey(), entry.getValue());
        }
    }
    
    public Map<K2,V> remove(K key) {
        Map<K2,V> result = data.remove(key);
        return (result != null) ? result : Collections.<K2,V>emptyMap();
    }
    
    /**
     * Removing the last second key leaves an empty inner map in place, which is why isEmpty looks
     * inside the inner maps.
     */
    public V remove(K key, K2 key2) {
        Map<K2,V> result = data.get(key);
        return (result != null) ? result.remove(key2) : null;
    }
    
    /**
     * Locking data makes the get-then-put one step. Without the lock, two threads could each
     * install a map and one thread's values would be lost.
     */
    private Map<K2,V> getOrCreateMap(K key) {
        synchronized (data) {
            Map<K2,V> result = data.get(key);
            if (result == null) {
                result = Collections.synchronizedMap(new HashMap<K2, V>());
                data.put(key, result);
            }
            return result;
        }
    }

    /**
     * Returns true when there are no keys, or when every inner map has been emptied by remove(key,
     * key2).
     */
    public boolean isEmpty() {
        for (Map<K2, V> vals : data.values()) {
            if (!vals.isEmpty()) return false;
        }
        return true;
    }
    
    public List<V> values() {
        List<V> result = new ArrayList<V>();
        synchronized (data) {
            for (Map<K2, V> map : data.values()) {
                // The inner synchronized map must be locked while it is iterated.
                synchronized (map) {
                    for (V val: map.values()) {
                        result.add(val);
                    }
                }
            }
            return result;
        }
    }
}

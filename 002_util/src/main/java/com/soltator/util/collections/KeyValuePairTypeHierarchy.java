package com.soltator.util.collections;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.List;

/**
 * These types define a list of pairs of objects of given type.
 * We are not enforcing any uniqueness of keys of pairs in the list (it is really a KeyValuePair list)
 * <p>
 * The object is a List<KeyValuePair<K,V>>, i.e. a list of pairs, rather than a Map<K,V>.
 * We do not implement the Map interface here.
 * We do not implement Set since we intentionally do not
 * require objects to implement equals and hashcode (so do not insist on Set semantics).
 */
public interface KeyValuePairTypeHierarchy {
    
    /**
     * Lookups over the pairs in list order. null is a valid key and matches only entries whose key
     * is null.
     */
    public static interface Readable<K,V> extends Iterable<KeyValuePair<K,V>> {
        /**
         * Gets the value of the first entry with the given key.
         * Note we do not insist on distinct keys.
         * Requires practical capability to adhere to equals/hashcode contract on the key for non-null keys. 
         */
        public V getFirst(K key);
        /**
         * Gets the value of the last entry with the given key.
         * @see getFirst(K key)
         */
        public V getLast(K key);
        /** 
         * Gets all values with the given key.
         * @see getFirst(K key)
         */
        public @NonNull List<V> getAll(K key);
        /**
         * Gets the index of the first entry with the given key, or -1 if there is none.
         * Note we do not insist on distinct keys.
         * Requires practical capability to adhere to equals/hashcode contract on the key for non-null keys. 
         */
        public int getFirstIndex(K key);
        /**
         * Gets the index of the last entry with the given key, or -1 if there is none.
         * @see getFirstIndex(K key)
         */
        public int getLastIndex(K key);
        /** 
         * Gets the indices of all entries with the given key.
         * @see getFirstIndex(K key)
         */
        public @NonNull List<Integer> getAllIndices(K key);
        /** Finds all keys set with the given value */
        public List<K> findKeysOf(V value);
        
        /**
         * One element per pair, in list order, with duplicates and nulls included.
         */
        public List<K> keys();
        public List<V> values();
    }
    
    public static interface Appendable<K,V> extends Readable<K,V> {
        /**
         * Adds a new entry to the list.
         * Note it does not check for key-uniqueness, and will add even if there already exists another key-value pair with the same key
         */
        public void add(K key, V value);
    }
    
    public static interface Insertable<K,V> extends Appendable<K,V> {
        /**
         * Inserts a new entry at the given index.
         * It will shuffle other entries with a higher index to be one larger.
         * This has the same risk of duplicate keys as for add(Pair)
         */
        public void add(int index, K key, V value);
    }
    
    public static interface Replaceable<K,V> {
        /**
         * Same as removeAll(key) followed by add(key, value).
         */
        public void replaceAtEnd(K key, V value);
        /**
         * Calls #replaceAtEnd for each of the given pairs in turn.
         * As it removes existing pairs using #removeAll, pairs
         *  with the same key that are NOT in vals will also be removed.
         */
        public void replaceAll(KeyValuePairList<? extends K, ? extends V> vals);
    }
    
    public static interface Removable<K,V> {
        /**
         * Removes the given key-value pair if obj is a pair,
         * otherwise removes the first entry whose key is obj.
         * @return true if something was removed
         */
        public boolean remove(Object obj);
        
        /**
         * Remove the first, the last, or every entry whose key and value both equal the arguments.
         * The boolean results report whether a pair was removed, and removeAll returns how many.
         */
        public boolean removeFirst(K key, V value);
        public boolean removeLast(K key, V value);
        public int removeAll(K key, V value);
        /**
         * Allows direct removal via the key, irrespective of the value.
         * The value will be the first one with the given key in the list
         * @return the value removed
         */
        @Nullable("if nothing removed, or if key pointed to value null") public V removeFirst(K key);
        /**
         * Allows direct removal via the key, irrespective of the value.
         * The value will be the last one with the given key in the list
         * @return the value removed
         */
        @Nullable("if nothing removed, or if key pointed to value null") public V removeLast(K key);
        /**
         * Removes all key-value pairs from the list with the given key, irrespective of their values.
         * @return number of elements removed
         */
        public int removeAll(K key);
    }
}

/*
 * An ArrayList of key-value pairs that adds key-based lookup, removal and replacement, with
 * duplicate keys allowed and kept in insertion order. Every lookup is a linear scan that matches
 * null keys by identity and other keys with key.equals, so each call costs time in proportion to
 * the list size. The removal and replace methods share the private null-safe equals helper and
 * delete by index through ArrayList.remove(int). replaceAtEnd builds on removeAll and add, and
 * replaceAll builds on replaceAtEnd.
 */
package com.soltator.util.collections;

import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Same as ArrayList<KVP>, except implements the KVPL interfaces for convenience.
 */
public class KeyValuePairArrayList<K,V> 
extends ArrayList<KeyValuePair<K,V>> 
implements KeyValuePairList<K, V> {

    private static final long serialVersionUID = 8940560514000459493L;

    /**
     * Wraps the arguments in a new pair and appends it, even when the key is already present.
     */
    @Override
    public void add(K key, V value) {
        this.add(new KeyValuePair<K, V>(key, value));
    }
    
    @Override
    public void add(int index, K key, V value) {
        this.add(index, new KeyValuePair<K, V>(key, value));
    }

    /**
     * Scans from the front and returns the first match's value. A null result means either no
     * match or a stored null value, so use getFirstIndex when the two cases must be told apart.
     */
    @Override
    public V getFirst(K key) {
        if (key == null) {
            for (KeyValuePair<K,V> e : this) {
                if (e.getKey() == null) return e.getValue();
            }
        } else {
            for (KeyValuePair<K,V> e : this) {
                if (key.equals(e.getKey())) return e.getValue();
            }
        }
        return null;
    }
    
    /**
     * Same test as getFirst but scans from the end, so with [(a,1),(a,2)] it returns 2 where
     * getFirst returns 1.
     */
    @Override
    public V getLast(K key) {
        if (key == null) {
            for (int i = this.size()-1; i >= 0; i--) {
                if ((this.get(i)).getKey() == null) return (this.get(i)).getValue();
            }
        } else {
            for (int i = this.size()-1; i >= 0; i--) {
                if (key.equals((this.get(i)).getKey())) return (this.get(i)).getValue();
            }
        }
        return null;
    }
    
    /**
     * Builds a new list of matching values in list order, which is empty, never null, when nothing
     * matches.
     */
    @Override
    @NonNull
    public List<V> getAll(K key) {
        List<V> vs = new ArrayList<V>();
        if (key == null) {
            for (KeyValuePair<K,V> e : this) {
                if (e.getKey() == null) {
                    vs.add(e.getValue());
                }
            }
        } else {
            for (KeyValuePair<K,V> e : this) {
                if (key.equals(e.getKey())) {
                    vs.add(e.getValue());
                }
            }
        }
        return vs;
    }

    /**
     * Returns -1 when no entry has the key, for example when the list is empty.
     */
    @Override
    public int getFirstIndex(K key) {
        if (key == null) {
            for (int i = 0; i < this.size(); i++) {
                if ((this.get(i)).getKey() == null) return i;
            }
        } else {
            for (int i = 0; i < this.size(); i++) {
                if ((key).equals((this.get(i)).getKey())) return i;
            }
        }
        return -1;
    }
    
    @Override
    public int getLastIndex(K key) {
        if (key == null) {
            for (int i = this.size()-1; i >= 0; i--) {
                if ((this.get(i)).getKey() == null) return i;
            }
        } else {
            for (int i = this.size()-1; i >= 0; i--) {
                if ((key).equals((this.get(i)).getKey())) return i;
            }
        }
        return -1;
    }
    
    /**
     * Indices are collected in ascending order into a new list, so removing by them should start
     * from the largest to keep the others valid.
     */
    @Override
    @NonNull
    public List<Integer> getAllIndices(K key) {
        List<Integer> vs = new ArrayList<Integer>();
        if (key == null) {
            for (int i = 0; i < this.size(); i++) {
                if ((this.get(i)).getKey() == null) {
                    vs.add(i);
                }
            }
        } else {
            for (int i = 0; i < this.size(); i++) {
                if ((key).equals((this.get(i)).getKey())) {
                    vs.add(i);
                }
            }
        }
        return vs;
    }
    
    /**
     * The reverse lookup: it compares values rather than keys, with null matching only a null
     * value, and returns keys in list order, repeats included.
     */
    @Override
    public List<K> findKeysOf(V value) {
        List<K> ks = new ArrayList<K>();
        if (value == null) {
            for (KeyValuePair<K,V> e : this) {
                if (e.getValue() == null) {
                    ks.add(e.getKey());
                }
            }
        } else {
            for (KeyValuePair<K,V> e : this) {
                if ((value).equals(e.getValue())) {
                    ks.add(e.getKey());
                }
            }
        }
        return ks;
    }
    
    /**
     * A pair argument is removed by ArrayList's own equality. Any other object is treated as a key
     * and only its first entry is removed. A primitive int argument binds to remove(int) instead
     * and removes by position.
     */
    @Override
    public boolean remove(Object obj) {
        if (obj instanceof KeyValuePair) {
            return super.remove(obj);
            
        } else {
            // The cast is unchecked under erasure, so any non-pair object reaches getFirstIndex
            // and is matched against keys with equals.
            int index = getFirstIndex((K) obj);
            if (index == -1) {
                return false;
            } else {
                super.remove(index);
                return true;
            }
        }
    }
    
    /**
     * The pair must match on both key and value through the null-safe helper. remove(i) here takes
     * an int, so it removes by index and does not re-enter remove(Object).
     */
    @Override
    public boolean removeFirst(K key, V value) {
        for (int i = 0; i < this.size(); i++) {
            KeyValuePair<K,V> le = this.get(i);
            if (equals(key, le.getKey()) && equals(value, le.getValue())) {
                remove(i);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean removeLast(K key, V value) {
        for (int i = this.size()-1; i >= 0; i--) {
            KeyValuePair<K,V> le = this.get(i);
            if (equals(key, le.getKey()) && equals(value, le.getValue())) {
                remove(i);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Walks backward so that deleting index i never shifts an entry not yet visited. For
     * [(a,1),(b,2),(a,1)] with (a,1), index 2 goes, index 1 stays, index 0 goes, and the result is
     * 2.
     */
    @Override
    public int removeAll(K key, V value) {
        int numRemoved = 0;
        for (int i = this.size()-1; i >= 0; i--) {
            KeyValuePair<K,V> le = this.get(i);
            if (equals(key, le.getKey()) && equals(value, le.getValue())) {
                remove(i);
                numRemoved++;
            }
        }
        return numRemoved;
    }
    
    /**
     * Removes the first entry with the key whatever its value and returns the removed value.
     */
    @Override
    @Nullable("if nothing removed, or if key pointed to value null")
    public V removeFirst(K key) {
        for (int i = 0; i < this.size(); i++) {
            KeyValuePair<K, V> li = this.get(i);
            if (equals(key, li.getKey())) {
                return this.remove(i).getValue();
            }
        }
        return null;
    }
    
    @Override
    @Nullable("if nothing removed, or if key pointed to value null")
    public V removeLast(K key) {
        for (int i = this.size()-1; i >= 0; i--) {
            KeyValuePair<K,V> li = this.get(i);
            if (equals(key, li.getKey())) {
                return this.remove(i).getValue();
            }
        }
        return null;
    }

    /**
     * Also walks backward for stable indices. With [(a,1),(b,2),(a,3)] and key a, the call returns
     * 2 and leaves [(b,2)].
     */
    @Override
    public int removeAll(K key) {
        int numRemoved = 0;
        for (int i = this.size()-1; i >= 0; i--) {
            KeyValuePair<K, V> li = this.get(i);
            if (equals(key, li.getKey())) {
                this.remove(i);
                numRemoved++;
            }
        }
        return numRemoved;
    }
    
    /**
     * Leaves exactly one entry for the key, at the end. [(a,1),(b,2),(a,3)] with (a,9) becomes
     * [(b,2),(a,9)].
     */
    @Override
    public void replaceAtEnd(K key, V value) {
        this.removeAll(key);
        this.add(key, value);
    }
    
    /**
     * Each pair removes every earlier entry with its key, including ones just added from vals, so
     * for duplicate keys in vals only the last pair survives. For example, [(x,1),(x,2)] leaves
     * just (x,2).
     */
    @Override
    public void replaceAll(KeyValuePairList<? extends K, ? extends V> vals) {
        for (KeyValuePair<? extends K, ? extends V> pair : vals) {
            this.replaceAtEnd(pair.getKey(), pair.getValue());
        }
    }
    
    /**
     * True when both are null, or when both are non-null and o1.equals(o2). A null and a non-null
     * value never match.
     */
    private static boolean equals(Object o1, Object o2) {
        if ((o1 == null) && (o2 == null) || ((o1 != null) && (o2 != null) & o1.equals(o2))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a new list in entry order, so repeated keys appear once per entry and later changes
     * to this list are not reflected.
     */
    @Override
    public List<K> keys() {
        List<K> ks = new ArrayList<K>();
        for (KeyValuePair<K, V> e : this) {
            ks.add(e.getKey());
        }
        return ks;
    }

    @Override
    public List<V> values() {
        List<V> vs = new ArrayList<V>();
        for (KeyValuePair<K, V> e : this) {
            vs.add(e.getValue());
        }
        return vs;
    }
}

package com.soltator.util.collections;

import java.util.List;

/**
 * A list of key-value pairs that can be looked up, inserted into, replaced and removed by key.
 */
public interface KeyValuePairList<K,V> extends List<KeyValuePair<K,V>>,
        KeyValuePairTypeHierarchy.Insertable<K,V>, KeyValuePairTypeHierarchy.Replaceable<K,V>, KeyValuePairTypeHierarchy.Removable<K,V> {
}

package com.soltator.util.collections;

/**
 * A KeyValuePairList with String keys and values.
 */
public interface StringKeyValuePairList extends KeyValuePairList<String, String> {
}

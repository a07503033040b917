/*
 * A key-value pair fixed to String keys and values, produced by the string serializer and the
 * string pair list.
 */
package com.soltator.util.collections;

import com.soltator.util.annotation.Nullable;

public class StringKeyValuePair extends KeyValuePair<String, String> {
    
    private static final long serialVersionUID = 6231536333435058985L;

    public StringKeyValuePair(String key, String value) {
        super(key, value);
    }
    
    public StringKeyValuePair(KeyValuePair<String, String> entry) {
        super(entry.getKey(), entry.getValue());
    }
    
    /**
     * A short factory in which either argument may be null.
     */
    public static StringKeyValuePair pair(@Nullable String key, @Nullable String value) {
        return new StringKeyValuePair(key, value);
    }
}

package com.soltator.util.condition;

/**
 * Tests a value handed to it; see {@link Filters}.
 */
public interface Filter<T> {
    public boolean accept(T val);
}

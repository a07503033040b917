/*
 * Tests one item and answers true or false.
 */
package com.soltator.util.predicate;

public interface Predicate<T> {
	public boolean test(T item);
}

/*
 * Checks that All needs every child predicate and Any needs at least one, and that an empty Any
 * rejects a value while an empty All accepts any value.
 */
package com.soltator.util.predicate;

import static org.junit.Assert.*;

import org.junit.Test;

public class CompoundPredicateTest {

	@Test
	public void allAndAnyCombineChildren() {
		Predicate<Integer> pos = i -> i > 0, even = i -> i % 2 == 0;
		assertTrue(new All<>(pos, even).test(2));
		assertFalse(new All<>(pos, even).test(3));
		assertTrue(new Any<>(pos, even).test(3));
		assertFalse(new Any<>(pos, even).test(-3));
		Any<Integer> any = new Any<>();
		assertFalse(any.test(2));
		any.add(even);
		assertTrue(any.test(2));
		assertTrue(new All<Integer>().test(-3));
	}
}

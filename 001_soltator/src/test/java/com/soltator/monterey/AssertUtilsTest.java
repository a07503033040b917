/*
 * Exercises the static assertion helpers of AssertUtils: order-free collection comparison, array
 * and stream comparison, ordering and duplicate checks, exception-type matching through wrappers
 * and remote error messages, field-by-field reflective equality, and equality that accepts
 * big-number forms of plain numbers. Each test pairs passing calls with assertThrows on failing
 * ones. For the exception helpers it also checks by identity that a mismatch rethrows the original
 * exception rather than raising an AssertionError.
 */
package com.soltator.monterey;

import static com.soltator.monterey.AssertUtils.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.web.HttpServerException;

import java.io.*;
import java.math.*;
import java.util.*;

import org.junit.Test;

public class AssertUtilsTest {

	/**
	 * Defines no equals, so any match between two Nodes must come from comparing fields. Its next
	 * field holds another Node, an array, a list, a string or null, which makes the reflective
	 * comparison recurse through mixed values.
	 */
	static class Node {
		int n;
		Object next;
		Node(int n, Object next) { this.n = n; this.next = next; }
	}

	@Test
	public void comparesCollectionsArraysAndStreams() throws Exception {
		// Same elements in a different order pass. The lines below show that the number of times
		// each element appears still counts.
		assertCollectionsEquals(asList("a", "b", "a"), asList("b", "a", "a"));
		assertThrows(AssertionError.class, () -> assertCollectionsEquals(asList("a", "a", "b"), asList("a", "b")));
		// A null actual fails even when a message prefix is given.
		assertThrows(AssertionError.class, () -> assertCollectionsEquals("p", null, asList("a")));
		assertTrue(areCollectionsEqual(asList(1, 2), asList(2, 1)));
		// Both lists have three elements and the same distinct values, but a appears twice against
		// once, so multiplicity is compared and not just membership.
		assertThrows(AssertionError.class, () -> assertCollectionsEquals(asList("a", "a", "b"), asList("a", "b", "b")));
		assertFalse(areCollectionsEqual(asList("a", "a", "b"), asList("a", "b", "b")));

		assertArraysEqual(new int[] {1, 2}, new int[] {1, 2});
		// An int[] and a long[] holding equal values still fail, so the component types must
		// match.
		assertThrows(AssertionError.class, () -> assertArraysEqual(new int[] {1}, new long[] {1}));
		assertThrows(AssertionError.class, () -> assertArraysEqual(new String[] {"a"}, new String[] {"b"}));
		assertThrows(AssertionError.class, () -> assertArraysEqual(new byte[] {1}, new byte[] {2}));
		int[] row = {1, 2};
		// Both outer arrays share the same row, and the casts to Object send them through the
		// generic overload, which must descend into nested arrays.
		assertArraysEqual((Object) new int[][] {row}, (Object) new int[][] {row});
		assertThrows(AssertionError.class, () -> assertArraysEqual((Object) new int[][] {row}, (Object) new int[][] {{1}}));
		// A non-array argument fails instead of being compared as a plain object.
		assertThrows(AssertionError.class, () -> assertArraysEqual("m", "not an array", new int[0]));

		assertContentsEqual("m", new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {1, 2}));
		// Streams of different length fail, even when one of them is empty.
		assertThrows(AssertionError.class, () -> assertContentsEqual("m", new ByteArrayInputStream(new byte[] {1}), new ByteArrayInputStream(new byte[0])));
	}

	@Test
	public void checksOrderAndDuplicates() {
		// The neighbouring 2, 2 pass, so the order check is non-strict.
		assertOrdered(1, 2, 2, 3);
		assertThrows(AssertionError.class, () -> assertOrdered(3, 1));
		// The failure message is the given message, then a semicolon, then the first offending
		// pair in its order of appearance.
		assertEquals("m; Out of order: [2, 1]", assertThrows(AssertionError.class, () -> assertOrdered("m", 2L, 1L)).getMessage());
		assertNoDuplicates(1, 2, 3);
		// The duplicate is not adjacent, so detection does not rely on neighbouring elements.
		assertThrows(AssertionError.class, () -> assertNoDuplicates(1, 2, 1));
	}

	@Test
	public void matchesExceptionTypes() {
		IOException io = new IOException("disk full");
		// The IOException sits inside a wrapper, so causes are unwrapped, and its message only has
		// to contain disk.
		assertExceptionType(new RuntimeWrappedException("w", io), IOException.class, "disk");
		assertExceptionType(new NumberFormatException(), IllegalArgumentException.class);
		IllegalStateException ise = new IllegalStateException("cpu");
		// A message mismatch rethrows the very exception passed in. That is why Throwable is
		// caught and checked with assertSame.
		assertSame(ise, assertThrows(Throwable.class, () -> assertExceptionType(ise, IllegalStateException.class, "disk")));
		assertSame(ise, assertThrows(Throwable.class, () -> assertExceptionType(ise, IOException.class)));
		// The server exception carries no cause, so the match comes from the class name written in
		// its message text.
		assertExceptionType(new HttpServerException("remote java.io.IOException: disk"), IOException.class, "disk");
		HttpServerException other = new HttpServerException("remote java.lang.IllegalStateException");
		assertSame(other, assertThrows(Throwable.class, () -> assertExceptionType(other, IOException.class)));

		NumberFormatException nfe = new NumberFormatException("f");
		assertExactExceptionType(new RuntimeWrappedException("w", nfe), "java.lang.NumberFormatException", "f");
		// The exact-type variant rejects a superclass name that the plain variant would accept.
		assertSame(nfe, assertThrows(Throwable.class, () -> assertExactExceptionType(nfe, "java.lang.IllegalArgumentException", null)));
		assertSame(nfe, assertThrows(Throwable.class, () -> assertExactExceptionType(nfe, "java.lang.NumberFormatException", "g")));
	}

	@Test
	public void comparesReflectivelyAndAcceptsBigNumbers() throws Exception {
		assertEqualsReflectively(new Node(1, new Node(2, List.of("x"))), new Node(1, new Node(2, List.of("x"))));
		// The message nests the field path, next and then n, around JUnit's expected and was text.
		assertEquals("field next (field n (expected:<2> but was:<3>))", assertThrows(AssertionError.class, () -> assertEqualsReflectively(new Node(1, new Node(2, null)), new Node(1, new Node(3, null)))).getMessage());
		assertThrows(AssertionError.class, () -> assertEqualsReflectively(new Node(1, null), new Node(1, "x")));
		// Primitive arrays inside fields are compared by content.
		assertThrows(AssertionError.class, () -> assertEqualsReflectively(new Node(1, new int[] {1}), new Node(1, new int[] {2})));
		// Arrays of Nodes are compared element by element using the same reflective rules.
		assertEqualsReflectively(new Node(1, new Node[] {new Node(2, null)}), new Node(1, new Node[] {new Node(2, null)}));

		Map<String, Object> expected = Map.of("a", 1.5, "b", List.of(7, 2.0), "c", Map.of("d", 3));
		Map<String, Object> actual = Map.of("a", new BigDecimal("1.5"), "b", List.of(BigInteger.valueOf(7), new BigDecimal("2.0")),
				"c", Map.of("d", BigInteger.valueOf(3)));
		// Doubles match BigDecimals and Integers match BigIntegers of the same value, including
		// inside nested lists and maps.
		assertEqualsAcceptingBigNumberEquality(expected, actual);
		// A double 1.0 against BigDecimal 1 fails, while 2.0 against BigDecimal 2.0 passes, so the
		// written scale of the big number matters.
		assertThrows(AssertionError.class, () -> assertEqualsAcceptingBigNumberEquality(List.of(1.0), List.of(new BigDecimal("1"))));
		assertThrows(AssertionError.class, () -> assertEqualsAcceptingBigNumberEquality(List.of(1), List.of(1, 2)));
	}
}

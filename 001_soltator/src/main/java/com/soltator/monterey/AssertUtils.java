/*
 * Static JUnit assertions for tests, each failing through junit.framework.Assert or by passing the
 * examined throwable to ExceptionUtils.throwRuntime and throwing the result. Collections are
 * compared as multisets, and arrays are routed by their innermost component type to a reflective,
 * toString or list comparison. Reflective equality walks an object graph field by field, sharing
 * one visited set across the recursion. The lenient numeric check recurses between its public
 * entry point and the map and list helpers, widening Double and Integer to big numbers at the
 * leaves.
 */
package com.soltator.monterey;

import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.io.StreamUtils;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class AssertUtils {

	// TODO Tidy up a bit!
	
	public static void assertCollectionsEquals(Collection<?> expected, Collection<?> actual) {
		assertCollectionsEquals(null, expected, actual);
	}
	
	/**
	 * Equal if only if constains the same elements (equality and number).
	 */
	public static void assertCollectionsEquals(String msgPrefix, Collection<?> expected, Collection<?> actual) {
		String errMsg = ((msgPrefix != null) ? msgPrefix + ": " : "")+"Expected="+expected+"; actual="+actual;
		// A null expected is treated as empty. Comparing as sets ignores order and repeats, the
		// size check then catches a differing total count ([a,a,b] against [a,b]), and the count
		// of each element catches differing repeats ([a,a,b] against [a,b,b]).
		if (expected == null) expected = Collections.emptySet();
		Assert.assertEquals(errMsg, new LinkedHashSet(expected), new LinkedHashSet(actual));
		Assert.assertEquals(errMsg, expected.size(), actual.size());
		for (Object e : expected) Assert.assertEquals(errMsg, CollectionsUtils.count(expected, e), CollectionsUtils.count(actual, e));
	}
	
	/**
	 * Boolean counterpart of the assertion above, with the same checks in a different order.
	 * Per-element counts come first, so [a,a,b] against [a,b,b] returns false on element a (2
	 * against 1) before the set and size checks run.
	 */
	public static boolean areCollectionsEqual(Collection<?> expected, Collection<?> actual) {
		if (expected == null) expected = Collections.emptySet();
		for (Object e : expected) if (CollectionsUtils.count(expected, e) != CollectionsUtils.count(actual, e)) return false;
		return (new LinkedHashSet<Object>(expected).equals(new LinkedHashSet<Object>(actual))) && (expected.size() == actual.size());
	}
	
	/**
	 * Checks that both args are arrays, of the same type, and are element-wise equal.
	 * Does not yet support nested arrays
	 */
	public static void assertArraysEqual(String message, Object array1, Object array2) {
		Assert.assertTrue((message != null ? message+"; " : "")+array1, array1.getClass().isArray());
		Assert.assertTrue((message != null ? message+"; " : "")+array2, array2.getClass().isArray());
		// Matching class names means the same dimension and component type, so int[] against
		// long[] fails here ("[I" against "[J").
		Assert.assertEquals(message, array1.getClass().getName(), array2.getClass().getName());
		
		// The innermost-component test strips every dimension, so an int[][] is also taken down
		// the primitive path.
		if (isPrimitiveArray(array1)) {
			assertPrimitiveArraysEqual(message, array1, array2);
		} else {
			assertArraysEqual(message, (Object[]) array1, (Object[]) array2);
		}
	}

	public static void assertArraysEqual(Object array1, Object array2) {
		assertArraysEqual(null, array1, array2);
	}

	private static void assertPrimitiveArraysEqual(String message, Object array1, Object array2) {
		int array1Length = Array.getLength(array1);
		int array2Length = Array.getLength(array2);
		Assert.assertEquals(message, array1Length, array2Length);
		for (int i = 0; i < array1Length; i++) {
			// Array.get boxes each primitive, so elements are compared with the wrapper's equals.
			Assert.assertEquals(message, Array.get(array1, i), Array.get(array2, i));
		}
	}
	
	private static boolean isPrimitiveArray(Object o) {
		if (o == null) return false;
		if (!o.getClass().isArray()) return false;
		Class<?> clazz = o.getClass();
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}
		return clazz.isPrimitive();
	}
	
	public static void assertArraysEqual(byte[] a1, byte[] a2) {
		assertArraysEqual(null, a1, a2);
	}
	
	/**
	 * Comparing the Arrays.toString forms puts both contents in the failure message; two null
	 * arrays both render as "null" and pass.
	 */
	public static void assertArraysEqual(String message, byte[] a1, byte[] a2) {
		Assert.assertEquals(message, Arrays.toString(a1), Arrays.toString(a2));
	}
	
	public static void assertArraysEqual(String message, Object[] arr1, Object[] arr2) {
		Assert.assertEquals(message, Arrays.asList(arr1), Arrays.asList(arr2));
	}
	
	public static void assertArraysEqual(Object[] arr1, Object[] arr2) {
		assertArraysEqual(null, arr1, arr2);
	}
	
	public static void assertOrdered(long ...vals) {
		assertOrdered(null, vals);
	}
	
	/**
	 * Checks for non-decreasing order only: equal neighbours pass, so 1,2,2,3 passes while 3,1
	 * fails. Zero or one value always passes.
	 */
	public static void assertOrdered(String msg, long ...vals) {
		for (int i = 0; i < vals.length; i++) {
			if (i != 0) {
				if (vals[i] < vals[i-1]) {
					Assert.fail((msg != null ? msg+"; " : "")+"Out of order: "+Arrays.toString(vals));
				}
			}
		}
	}
	
	/**
	 * Same non-decreasing check as the long version, but the failure message has no caller prefix.
	 */
	public static void assertOrdered(int ...vals) {
		for (int i = 0; i < vals.length; i++) {
			if (i != 0) {
				if (vals[i] < vals[i-1]) {
					Assert.fail("Out of order: "+Arrays.toString(vals));
				}
			}
		}
	}
	
	public static void assertNoDuplicates(int ...vals) {
		Set<Integer> encountered = new HashSet<Integer>();
		for (int val : vals) {
			// Set.add returns false for a value already seen, so the first repeat is the one
			// reported.
			if (!encountered.add(val)) {
				Assert.fail("Duplicate ("+val+") in "+Arrays.toString(vals));
			}
		}
	}
	
	public static void assertContentsEqual(String message, InputStream s1, InputStream s2) throws Exception {
		// Both streams are read fully into memory before anything is compared.
		assertArraysEqual(message, StreamUtils.getBytesFromStream(s1), StreamUtils.getBytesFromStream(s2));
	}
	
	public static void assertExceptionType(Throwable t, Class<? extends Exception> expectedClazz) {
		assertExceptionType(t, expectedClazz, null);
	}
	
	public static void assertExceptionType(Throwable t, Class<? extends Exception> expectedClazz, String expectedMsg) {
		if (t instanceof RuntimeWrappedException) {
			t = ExceptionUtils.unwrapThrowable(t);
		}
		// isInstance accepts subclasses of the expected type as well as the type itself.
		boolean isExpectedType = expectedClazz.isInstance(t);
		
		// Special-case for where exceptions are sent over REST-API calls
		if (!isExpectedType && t.getClass().getName().equals("com.soltator.util.web.HttpServerException")) {
			if (t.getMessage().contains(expectedClazz.getCanonicalName())) {
				isExpectedType = true;
			}
		}
		// Special-case for exceptions wrapped in an HTTP response exception
		if (!isExpectedType && t.getClass().getName().equals("org.apache.http.client.HttpResponseException")) {
			if (t.getMessage().contains(expectedClazz.getCanonicalName())) {
				isExpectedType = true;
			}
		}
		if (!isExpectedType) {
			// Rethrowing the examined throwable surfaces the real exception instead of an
			// assertion message.
			throw ExceptionUtils.throwRuntime(t);
		}
		// The expected message only has to appear somewhere within the actual message.
		if ((expectedMsg != null)  && (!t.getMessage().contains(expectedMsg))) {
			throw ExceptionUtils.throwRuntime(t);
		}
	}
	
	/**
	 * A special case for an unknown type of exception
	 */
	public static void assertExactExceptionType(Throwable t, String expectedClazz, String expectedMsg) {
		if (t instanceof RuntimeWrappedException) {
			t = ExceptionUtils.unwrapThrowable(t);
		}
		
		// Unlike assertExceptionType, the class must match exactly by canonical name, so a
		// subclass of the named type fails.
		if (!expectedClazz.equals(t.getClass().getCanonicalName())) {
			throw ExceptionUtils.throwRuntime(t);
		}

		if ((expectedMsg != null)  && (!t.getMessage().contains(expectedMsg))) {
			throw ExceptionUtils.throwRuntime(t);
		}
	}
	
	/**
	 * Uses reflection to walk through the objects, ensuring all basic fields are equal.
	 * The object-graph must obviously not contain cycles!
	 */
	public static void assertEqualsReflectively(Object a, Object b) throws Exception {
		assertEqualsReflectively(a, b, new HashSet<Object>());
	}

	private static void assertEqualsReflectively(Object a, Object b, Set<Object> visited) throws Exception {
		if (a == null && b == null) return;
		if (a == null ^ b == null) Assert.fail("Not equal: a="+a+"; b="+b);
		
		// Basic values, including any Map or Collection, are compared with equals and their fields
		// are not walked.
		if (isBasicClass(a.getClass())) {
			Assert.assertEquals(a, b);
		} else {
			if (a.getClass() != b.getClass()) Assert.fail("Different types: a="+a+"; b="+b+"; a-class="+a.getClass()+"; b-class="+b.getClass());
			// The visited set relies on equals and hashCode, so an object reachable along two
			// paths also fails, even when the graph has no cycle.
			if (visited.contains(a)) Assert.fail("Cannot cope with cycles; already visited a="+a);
			if (visited.contains(b)) Assert.fail("Cannot cope with cycles; already visited b="+b);
			visited.add(a);
			visited.add(b);
			
			// Arrays have no declared fields, so their elements are compared one by one.
			if (a.getClass().isArray()) {
				Assert.assertEquals("array length", Array.getLength(a), Array.getLength(b));
				for (int i = 0; i < Array.getLength(a); i++) {
					// Primitive elements are compared as boxed values; reference elements recurse
					// with the shared visited set.
					if (a.getClass().getComponentType().isPrimitive()) Assert.assertEquals(Array.get(a, i), Array.get(b, i));
					else assertEqualsReflectively(Array.get(a, i), Array.get(b, i), visited);
				}
			}
			
			// Fields of every superclass below Object are compared too, not just those declared on
			// the concrete class.
			List<Field> fields = getAllDeclaredFields(a.getClass());
			for (Field f : fields) {
				f.setAccessible(true);
				
				// Ignore static fields
				if ((f.getModifiers() & Modifier.STATIC) > 0) continue;
				
				try {
					assertEqualsReflectively(f.get(a), f.get(b), visited);
				} catch (AssertionError e) {
					// Each recursion level adds the failing field's name, so a nested failure
					// reads like "field inner (field x (...))".
					throw new AssertionError("field "+f.getName()+" ("+e.getMessage()+")");
				}
			}
		}
	}
	
	private static List<Field> getAllDeclaredFields(Class<?> c) {
		List<Field> result = new ArrayList<Field>();
		Class<?> current = c;
		// The walk stops before Object, whose own fields are never included.
		while (current != Object.class) {
			result.addAll(Arrays.asList(current.getDeclaredFields()));
			current = current.getSuperclass();
		}
		return result;
	}
	

	/**
	 * Membership is tested with isAssignableFrom, so subtypes such as ArrayList, Integer or
	 * HashMap also count as basic.
	 */
	private static final Set<Class> BASIC_CLASSES = new HashSet<Class>(Arrays.asList(new Class[] {String.class, Map.class, Number.class, Collection.class, Boolean.class}));

	private static boolean isBasicClass(Class<?> c) {
		if (c.isPrimitive()) return true;
		for (Class<?> contender : BASIC_CLASSES) {
			if (contender.isAssignableFrom(c)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The branch is chosen by the type of expected alone, and actual is cast to match it. Only
	 * Double and Integer are widened: Integer 7 matches BigInteger 7 but not Long 7.
	 */
	@SuppressWarnings("unchecked")
	public static void assertEqualsAcceptingBigNumberEquality(Object expected, Object actual) {
		if ((expected instanceof Map)) {
			assertMapsEqualsAcceptingBigNumberEquality((Map<?,?>)expected, (Map<?,?>)actual);
		} else if ((expected instanceof List)) {
			assertOrderedCollectionsEqualsAcceptingBigNumberEquality((Collection<Object>)expected, (Collection<?>)actual);
		} else if ((expected instanceof Collection)) {
			assertUnorderedCollectionsEqualsAcceptingBigNumberEquality((Collection<Object>)expected, (Collection<?>)actual);
		} else {
			Object expected2 = expected;
			Object actual2 = actual;
			// Conversion goes through the string form, so Double 2.0 becomes BigDecimal "2.0".
			// Because BigDecimal equality includes scale, that matches BigDecimal "2.0" but not
			// "2".
			if (expected2 instanceof Double) expected2 = new BigDecimal(""+expected2);
			if (expected2 instanceof Integer) expected2 = new BigInteger(""+expected2);
			if (actual2 instanceof Double) actual2 = new BigDecimal(""+actual2);
			if (actual2 instanceof Integer) actual2 = new BigInteger(""+actual2);
			Assert.assertEquals(expected2, actual2);
		}
	}
	
	private static void assertMapsEqualsAcceptingBigNumberEquality(Map<?,?> expected, Map<?,?> actual) {
		// Key sets must be exactly equal under plain equals; only the values are compared
		// leniently.
		Assert.assertEquals(expected.keySet(), actual.keySet());
		for (Object key : expected.keySet()) {
			Object expectedVal = expected.get(key);
			Object actualVal = actual.get(key);
			if ((expectedVal instanceof Map)) {
				assertMapsEqualsAcceptingBigNumberEquality((Map<?,?>)expectedVal, (Map<?,?>)actualVal);
			} else if ((expectedVal instanceof List)) {
				assertOrderedCollectionsEqualsAcceptingBigNumberEquality((Collection<?>)expectedVal, (Collection<?>)actualVal);
			} else if ((expectedVal instanceof Collection)) {
				assertUnorderedCollectionsEqualsAcceptingBigNumberEquality((Collection<?>)expectedVal, (Collection<?>)actualVal);
			} else {
				assertEqualsAcceptingBigNumberEquality(expectedVal, actualVal);
			}
		}
	}
	
	private static void assertOrderedCollectionsEqualsAcceptingBigNumberEquality(Collection<?> expected, Collection<?> actual) {
		// After the size check, elements are paired by index through CollectionsUtils.getAt and
		// compared leniently one by one.
		Assert.assertEquals(expected.size(), actual.size());
		if (expected instanceof List) {
			for (int i = 0; i < expected.size(); i++) {
				assertEqualsAcceptingBigNumberEquality(CollectionsUtils.getAt(expected, i), CollectionsUtils.getAt(actual, i));
			}
		}
	}
	
	private static void assertUnorderedCollectionsEqualsAcceptingBigNumberEquality(Collection<?> expected, Collection<?> actual) {
		// Non-list collections fall back to plain equals, so numeric widening does not apply to
		// their elements.
		Assert.assertEquals(expected, actual);
	}
}

/*
 * Tests a list of key/value pairs that allows repeated and null keys and values. Lookups by key
 * return the first, last or all matches, by value or by index. Removal and replacement work by
 * key, by pair, or in bulk. The String-specialised subclass is checked to convert plain pairs and
 * reject null entries, and the shared empty list from CollectionsUtils is checked to answer
 * lookups with null, -1 or empty results and to refuse additions.
 */
package com.soltator.util.collections;

import static com.soltator.util.collections.StringKeyValuePair.pair;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class KeyValuePairArrayListTest {

	@Test
	public void looksUpByKeyWithDuplicatesAndNulls() {
		KeyValuePairArrayList<String, Integer> l = new KeyValuePairArrayList<>();
		l.add("a", 1);
		l.add("b", 2);
		l.add("a", 3);
		l.add(null, 4);
		// Inserting at 0 shifts everything, giving keys c, a, b, a, null; the index assertions
		// below rely on this layout.
		l.add(0, "c", null);
		assertEquals(Integer.valueOf(1), l.getFirst("a"));
		assertEquals(Integer.valueOf(3), l.getLast("a"));
		assertEquals(Arrays.asList(1, 3), l.getAll("a"));
		assertEquals(Integer.valueOf(4), l.getFirst(null));
		assertEquals(0, l.getFirstIndex("c"));
		assertEquals(4, l.getLastIndex(null));
		assertEquals(-1, l.getFirstIndex("z"));
		assertEquals(Arrays.asList(1, 3), l.getAllIndices("a"));
		// Searches by value: only c maps to null.
		assertEquals(Arrays.asList("c"), l.findKeysOf(null));
		assertEquals(Arrays.asList("c", "a", "b", "a", null), l.keys());
		assertEquals(Arrays.asList(null, 1, 2, 3, 4), l.values());
	}

	@Test
	public void removesAndReplaces() {
		// Key a appears five times with values alternating 1 and 3, so each removal below must
		// pick a specific occurrence.
		StringKeyValuePairArrayList l = new StringKeyValuePairArrayList(pair("a", "1"), pair("b", "2"), pair("a", "3"),
				pair("a", "1"), pair("a", "3"), pair("a", "1"));
		// Removing by key takes the first a=1, and removing by pair takes the first a=3, which
		// leaves the list checked next.
		assertTrue(l.remove("a"));
		assertTrue(l.remove(pair("a", "3")));
		assertEquals("[b=2, a=1, a=3, a=1]", l.toString());
		assertFalse(l.removeFirst("a", "2"));
		// removeLast takes the final a=1 and removeFirst the earlier one, leaving b=2, a=3.
		assertTrue(l.removeLast("a", "1"));
		assertTrue(l.removeFirst("a", "1"));
		assertEquals("[b=2, a=3]", l.toString());
		l.add("a", "4");
		l.add("a", "5");
		assertEquals(1, l.removeAll("a", "4"));
		assertEquals("3", l.removeFirst("a"));
		assertEquals("5", l.removeLast("a"));
		// A key with no pairs left gives null rather than an exception.
		assertNull(l.removeLast("a"));
		l.add("a", "6");
		l.add(null, "7");
		l.add("a", "8");
		assertEquals(2, l.removeAll("a"));
		l.add("b", "9");
		l.replaceAtEnd("b", "10");
		assertEquals("[null=7, b=10]", l.toString());
		// Each key in the argument replaces all existing pairs with that key, and the new pair
		// goes to the end: null=7 becomes null=11 after b. Of the two c pairs, only the last one,
		// 13, stays.
		l.replaceAll(new StringKeyValuePairArrayList(pair(null, "11"), pair("c", "12"), pair("c", "13")));
		assertEquals("[b=10, null=11, c=13]", l.toString());
	}

	@Test
	public void stringListsCopyPairsAndRejectNulls() {
		KeyValuePairArrayList<String, String> plain = new KeyValuePairArrayList<>();
		plain.add("a", "1");
		// The cast selects the constructor that converts each pair to StringKeyValuePair, as the
		// instanceof check confirms.
		StringKeyValuePairArrayList l = new StringKeyValuePairArrayList((KeyValuePairList<?, ?>) plain);
		assertTrue(l.get(0) instanceof StringKeyValuePair);
		assertEquals(plain, new StringKeyValuePairArrayList(Arrays.asList(pair("a", "1"))));
		// The following equality shows that b=2 was not kept either, so the null element makes the
		// whole batch fail.
		assertThrows(NullPointerException.class, () -> l.addAll(Arrays.asList(pair("b", "2"), null)));
		assertEquals(plain, l);

		KeyValuePairList<String, String> empty = CollectionsUtils.emptyKeyValuePairList();
		assertNull(empty.getFirst("a"));
		assertEquals(-1, empty.getLastIndex("a"));
		assertTrue(empty.getAll("a").isEmpty());
		assertThrows(UnsupportedOperationException.class, () -> empty.add("a", "1"));
	}
}

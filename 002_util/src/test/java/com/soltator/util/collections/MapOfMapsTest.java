/*
 * Checks a two-level map, keyed first by an outer key and then by an inner one. Entries can be
 * added singly, as whole maps or from another instance. Unknown outer keys give null or an empty
 * map, values can be flattened into a list, and an unmodifiable copy is kept apart from later
 * removals.
 */
package com.soltator.util.collections;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

public class MapOfMapsTest {

	@Test
	public void holdsAMapPerKey() {
		MapOfMaps<String, String, Integer> m = new MapOfMaps<>();
		assertTrue(m.isEmpty());
		m.add("a", "x", 1);
		m.addAll("b", Collections.singletonMap("y", 2));
		MapOfMaps<String, String, Integer> other = new MapOfMaps<>();
		other.add("a", "z", 3);
		m.addAll(other);
		assertFalse(m.isEmpty());
		assertEquals(Integer.valueOf(3), m.get("a", "z"));
		// a holds x from add and z merged in from other.
		assertEquals(2, m.get("a").size());
		assertNull(m.get("c", "x"));
		assertTrue(m.get("c").isEmpty());
		assertTrue(m.containsKey("b"));
		assertFalse(m.containsKey("c"));
		assertTrue(m.containsValue("b", "y"));
		assertFalse(m.containsValue("b", "q"));
		assertFalse(m.containsValue("a", "y"));
		assertFalse(m.containsValue("c", "y"));
		List<Integer> vals = m.values();
		Collections.sort(vals);
		assertEquals(Arrays.asList(1, 2, 3), vals);

		// The copy rejects adds under an existing and a new outer key, and keeps x=1 after m
		// changes.
		MapOfMaps<String, String, Integer> copy = MapOfMaps.unmodifiableCopy(m);
		for (String key : new String[] {"a", "new"}) {
			assertThrows(UnsupportedOperationException.class, () -> copy.add(key, "w", 4));
		}
		assertEquals(Integer.valueOf(1), m.remove("a", "x"));
		assertEquals(Collections.singletonMap("z", 3), m.remove("a"));
		// Removing an outer key that is already gone gives an empty map, not null.
		assertTrue(m.remove("a").isEmpty());
		assertEquals(Integer.valueOf(1), copy.get("a", "x"));
		assertEquals(Integer.valueOf(2), m.remove("b", "y"));
		assertTrue(m.isEmpty());
		// The outer key b stays after its last inner entry goes, yet isEmpty already reports true.
		assertTrue(m.containsKey("b"));
	}
}

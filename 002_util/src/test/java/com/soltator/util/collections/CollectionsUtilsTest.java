/*
 * Exercises the static helpers of CollectionsUtils in three groups. The first covers building,
 * filtering and indexed access on lists, sets, maps and Properties. The second covers set-like
 * combination, overlap and order comparison, and the third covers duplicate detection and
 * counting. Inputs are chosen so that order and multiplicity show in the results.
 */
package com.soltator.util.collections;

import static com.soltator.util.collections.CollectionsUtils.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

public class CollectionsUtilsTest {

	@Test
	public void makesFiltersAndPicksElements() {
		List<String> l = makeArrayList("ab", "b", "ac");
		assertEquals(makeHashSet("b", "ab", "ac"), new HashSet<>(l));
		assertEquals(asList("ab", "ac"), filter(l, s -> s.startsWith("a")));
		// Key b is given twice: the later value 3 replaces 1, yet b keeps its first position ahead
		// of ab.
		Map<String, Integer> m = makeMap(pair("b", 1), pair("ab", 2), pair("b", 3));
		assertEquals("{b=3, ab=2}", m.toString());
		assertEquals(Collections.singletonMap("ab", 2), filter(m, s -> s.startsWith("a")));
		// x sits only in the defaults of from, and y sits directly in it, so to ending up with
		// both shows that default entries are copied too.
		Properties from = new Properties(makeProperties(pair("x", "1")));
		from.setProperty("y", "2");
		Properties to = new Properties();
		putAllProperties(from, to);
		assertEquals(makeProperties(pair("x", "1"), pair("y", "2")), to);

		// The LinkedHashSet keeps the list's order ab, b, ac, so the index helpers see the same
		// positions on both.
		Set<String> set = new LinkedHashSet<>(l);
		assertEquals("b", getAt(set, 1));
		assertEquals("b", getAt(l, 1));
		assertEquals("ac", getLast(set));
		// The end index is exclusive: (1, 3) gives positions 1 and 2.
		assertEquals(asList("b", "ac"), getRange(set, 1, 3));
		assertEquals(asList("b"), getRange(l, 1, 2));
		assertEquals("b", removeAt(set, 1));
		assertEquals("[ab, ac]", set.toString());
		// After the removal the set has two elements, so 2 is one past the end and -1 is before
		// the start.
		for (int bad : new int[] {2, -1}) {
			assertThrows(IndexOutOfBoundsException.class, () -> removeAt(set, bad));
		}
	}

	@Test
	public void combinesAndComparesCollections() {
		List<String> ab = asList("a", "b"), bc = asList("b", "c");
		// The List overload keeps b twice, while the Collection-typed call yields each element
		// once.
		assertEquals(asList("a", "b", "b", "c"), union(ab, bc));
		assertEquals(asList("a", "b", "c"), new ArrayList<>(union((Collection<String>) ab, bc)));
		assertEquals(asList("b"), new ArrayList<>(intersection(ab, bc, ab)));
		assertTrue(containsAny(ab, bc));
		assertFalse(containsAny(ab, asList("c")));
		// True when any two of the collections share an element: ab and bc share b, even though c
		// shares nothing with ab.
		assertTrue(hasOverlap(ab, asList("c"), bc));
		// A repeat inside a single collection is not an overlap.
		assertFalse(hasOverlap(asList("a", "a"), bc));
		assertEquals(Collections.singleton("a"), findExtras(ab, bc));
		// a then b appear in that order in the second list, with other elements allowed between
		// them.
		assertTrue(containsInOrder(ab, asList("a", "c", "b")));
		assertEquals(1, orderDiffersAt(ab, asList("b", "c", "a")));
		// When one list runs out first, the result is its length.
		assertEquals(1, orderDiffersAt(asList("a", "a"), asList("a")));
		assertEquals("c", max(asList("b", "c", "a")));

		List<String> aab = new ArrayList<>(asList("a", "a", "b"));
		// Both copies are taken before aab is cleared, so the asserts below show they keep their
		// own contents.
		Collection<String> listCopy = unmodifiableCopy((Collection<String>) aab);
		Collection<String> setCopy = unmodifiableCopy((Collection<String>) new LinkedHashSet<>(aab));
		aab.clear();
		assertEquals(asList("a", "a", "b"), listCopy);
		assertEquals(new HashSet<>(ab), setCopy);
		assertThrows(UnsupportedOperationException.class, () -> unmodifiableCopy(Collections.singletonMap("k", 1)).put("j", 2));
	}

	@Test
	public void findsDuplicates() {
		List<String> aba = asList("a", "b", "a");
		// Index 2 is the second a, the first position whose element appeared earlier; -1 means
		// there is none.
		assertEquals(2, indexOfDuplicate(aba));
		assertEquals(-1, indexOfDuplicate(asList("a", "b")));
		assertFalse(containsNoDuplicate(aba));
		assertTrue(hasDuplicates(aba));
		// Each repeated value is reported once, ordered by its first repeat: b repeats at index 2,
		// before a does at index 3.
		assertEquals(asList("b", "a"), new ArrayList<>(findDuplicates(asList("a", "b", "b", "a", "a"))));
		assertEquals(2, count(aba, "a"));
		assertTrue(containsEachExactlyOnce(asList("b"), aba));
		assertFalse(containsEachExactlyOnce(asList("a"), aba));
		// Elements are compared with their counts, but order is ignored.
		assertTrue(collectionEquals(aba, asList("a", "a", "b")));
		assertFalse(collectionEquals(aba, asList("a", "b")));
	}
}

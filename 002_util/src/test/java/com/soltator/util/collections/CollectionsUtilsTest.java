package com.soltator.util.collections;

import static com.soltator.util.collections.CollectionsUtils.*;
import static org.junit.Assert.*;

import com.soltator.util.condition.Condition;

import java.util.*;

import org.junit.Test;

public class CollectionsUtilsTest {

    private static final Condition.ParametrisedCondition<String> STARTS_A = s -> s.startsWith("a");

    @Test
    public void makesFiltersAndPicksElements() {
        List<String> l = makeArrayList("ab", "b", "ac");
        assertEquals(makeHashSet("b", "ab", "ac"), new HashSet<>(l));
        assertEquals(Arrays.asList("ab", "ac"), filter(l, STARTS_A));
        Map<String, Integer> m = makeMap(pair("b", 1), pair("ab", 2), pair("b", 3));
        assertEquals("{b=3, ab=2}", m.toString());
        assertEquals(Collections.singletonMap("ab", 2), filter(m, STARTS_A));
        Properties from = new Properties(makeProperties(pair("x", "1")));
        from.setProperty("y", "2");
        Properties to = new Properties();
        putAllProperties(from, to);
        assertEquals(makeProperties(pair("x", "1"), pair("y", "2")), to);

        Set<String> set = new LinkedHashSet<>(l);
        assertEquals("b", getAt(set, 1));
        assertEquals("b", getAt(l, 1));
        assertEquals("ac", getLast(set));
        assertNull(getLast(Collections.emptySet()));
        assertEquals(Arrays.asList("b", "ac"), getRange(set, 1, 3));
        assertEquals(Arrays.asList("b"), getRange(l, 1, 2));
        assertEquals("b", removeAt(set, 1));
        assertEquals("[ab, ac]", set.toString());
        for (int bad : new int[] {2, -1}) {
            try {
                removeAt(set, bad);
                fail();
            } catch (IndexOutOfBoundsException e) {
            }
        }
        assertEquals(2, set.size());
    }

    @Test
    public void combinesCollections() {
        List<String> ab = Arrays.asList("a", "b"), bc = Arrays.asList("b", "c");
        assertEquals(Arrays.asList("a", "b", "b", "c"), union(ab, bc));
        assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<>(union((Collection<String>) ab, bc)));
        assertEquals(Arrays.asList("b"), new ArrayList<>(intersection(ab, bc, ab)));
        assertTrue(containsAny(ab, bc));
        assertFalse(containsAny(ab, Arrays.asList("c")));
        assertTrue(hasOverlap(ab, Arrays.asList("c"), bc));
        assertFalse(hasOverlap(Arrays.asList("a", "a"), bc));
        assertEquals(Collections.singleton("a"), findExtras(ab, bc));
        assertTrue(containsInOrder(ab, Arrays.asList("a", "c", "b")));
        assertFalse(containsInOrder(ab, Arrays.asList("b", "c", "a")));
        assertEquals(1, orderDiffersAt(Arrays.asList("a", "a"), Arrays.asList("a")));
        assertEquals("c", max(Arrays.asList("b", "c", "a")));
        assertNull(max(Collections.<String>emptyList()));

        List<String> aab = new ArrayList<>(Arrays.asList("a", "a", "b"));
        Collection<String> listCopy = unmodifiableCopy((Collection<String>) aab);
        Collection<String> setCopy = unmodifiableCopy((Collection<String>) new LinkedHashSet<>(aab));
        aab.clear();
        assertEquals(Arrays.asList("a", "a", "b"), listCopy);
        assertEquals(new HashSet<>(ab), setCopy);
        try {
            unmodifiableCopy(Collections.singletonMap("k", 1)).put("j", 2);
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }

    @Test
    public void findsDuplicates() {
        List<String> aba = Arrays.asList("a", "b", "a");
        assertEquals(2, indexOfDuplicate(aba));
        assertEquals(-1, indexOfDuplicate(Arrays.asList("a", "b")));
        assertFalse(containsNoDuplicate(aba));
        assertTrue(containsNoDuplicate(Collections.emptyList()));
        assertTrue(hasDuplicates(aba));
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(findDuplicates(Arrays.asList("a", "b", "b", "a", "a"))));
        assertEquals(2, count(aba, "a"));
        assertEquals(1, count(Arrays.asList(null, "a"), null));
        assertTrue(containsEachExactlyOnce(Arrays.asList("b"), aba));
        assertFalse(containsEachExactlyOnce(Arrays.asList("a"), aba));
        assertTrue(collectionEquals(aba, Arrays.asList("a", "a", "b")));
        assertFalse(collectionEquals(aba, Arrays.asList("a", "b")));
        assertFalse(collectionEquals(aba, Arrays.asList("a", "b", "c")));
    }
}

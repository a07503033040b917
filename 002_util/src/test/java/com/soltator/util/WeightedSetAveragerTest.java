/*
 * Checks the weighted mean of WeightedSetAverager, 0 when empty, as entries are added, replaced
 * and removed, and how WeightedObject orders and compares.
 */
package com.soltator.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WeightedSetAveragerTest {

    @Test
    public void average() {
        WeightedSetAverager a = new WeightedSetAverager("load");
        assertEquals(0, a.getAverage(), 0);
        a.put("a", 10, 2);
        a.put("b", 4, 1);
        // (10×2 + 4×1)/(2+1) = 24/3 = 8.
        assertEquals(8, a.getAverage(), 1e-12);
        a.put("a", 10, 1);
        // Putting "a" again replaces its value and weight rather than adding: (10×1 + 4×1)/2 = 7.
        assertEquals(7, a.getAverage(), 1e-12);
        a.remove("b");
        // Removing an absent key is ignored.
        a.remove("absent");
        assertEquals(10, a.getAverage(), 1e-12);
        assertEquals(10, a.forceRecomputeAverage(), 1e-12);
        assertTrue(a.contains("a"));
        assertFalse(a.contains("b"));
    }

    @Test
    public void weightedObjects() {
        WeightedObject<String> heavy = new WeightedObject<String>("x", 2), light = new WeightedObject<String>("y", 1);
        List<WeightedObject<String>> list = Arrays.asList(heavy, light);
        Collections.sort(list);
        // Sorting is by weight, lightest first.
        assertEquals(Arrays.asList(light, heavy), list);
        assertEquals(0, heavy.compareTo(new WeightedObject<String>("z", 2)));
        // Equality and hash use only the wrapped object, so "x" at weight 2 equals "x" at weight
        // 5, and two nulls are equal.
        assertEquals(heavy, new WeightedObject<String>("x", 5));
        assertEquals(heavy.hashCode(), new WeightedObject<String>("x", 5).hashCode());
        assertNotEquals(heavy, light);
        assertEquals(new WeightedObject<String>(null, 1), new WeightedObject<String>(null, 2));
        assertNotEquals(new WeightedObject<String>(null, 1), light);
    }
}

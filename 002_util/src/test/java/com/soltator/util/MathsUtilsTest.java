/*
 * Pins down MathsUtils by example: ordinal suffixes, null-tolerant and chained comparators, the
 * first non-zero value, segment intersection and min/max.
 */
package com.soltator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class MathsUtilsTest {

    @Test
    public void ordinalText() {
        assertEquals("1st", MathsUtils.getOrdinalText(1));
        assertEquals("2nd", MathsUtils.getOrdinalText(2));
        assertEquals("3rd", MathsUtils.getOrdinalText(3));
        assertEquals("4th", MathsUtils.getOrdinalText(4));
        // 11, 12 and 113 take th despite their last digit; 21 takes st, and -22 keeps its sign.
        assertEquals("11th", MathsUtils.getOrdinalText(11));
        assertEquals("12th", MathsUtils.getOrdinalText(12));
        assertEquals("113th", MathsUtils.getOrdinalText(113));
        assertEquals("21st", MathsUtils.getOrdinalText(21));
        assertEquals("-22nd", MathsUtils.getOrdinalText(-22));
    }

    @Test
    public void comparators() {
        // SAFE_COMPARATOR puts null before any number and treats two nulls as equal.
        assertTrue(MathsUtils.SAFE_COMPARATOR.compare(null, 1) < 0);
        assertTrue(MathsUtils.SAFE_COMPARATOR.compare(1, null) > 0);
        assertEquals(0, MathsUtils.SAFE_COMPARATOR.compare(null, null));
        assertTrue(MathsUtils.SAFE_COMPARATOR.compare(2, 1) > 0);

        Comparator<String> byLength = (a, b) -> a.length() - b.length();
        Comparator<String> chained = new MathsUtils().chainedComparators(byLength, Comparator.<String>naturalOrder());
        // byLength decides first, so "b" precedes "aa"; natural order only breaks ties of equal
        // length.
        assertTrue(chained.compare("b", "aa") < 0);
        assertTrue(chained.compare("b", "a") > 0);
        assertEquals(0, chained.compare("a", "a"));

        // Expects the first argument that is not zero, or 0 when all are zero.
        assertEquals(-3, MathsUtils.firstNonZeroValue(0, -3, 5));
        assertEquals(0, MathsUtils.firstNonZeroValue(0, 0));
    }

    @Test
    public void lineSegmentsIntersect() {
        assertTrue(MathsUtils.checkLineSegmentsIntersect(0, 0, 2, 2, 0, 2, 2, 0));
        assertFalse(MathsUtils.checkLineSegmentsIntersect(0, 0, 2, 0, 0, 1, 2, 1));
        // Overlapping collinear segments on y=0 count as intersecting; disjoint ones, [0,1] and
        // [2,3], do not.
        assertTrue(MathsUtils.checkLineSegmentsIntersect(0, 0, 2, 0, 1, 0, 3, 0));
        assertFalse(MathsUtils.checkLineSegmentsIntersect(0, 0, 1, 0, 2, 0, 3, 0));
        assertTrue(MathsUtils.checkLineSegmentsIntersect(0, 0, 0, 2, 0, 1, 0, 3));
        // (0,0)-(1,1) and (3,0)-(2,1) lie on lines crossing at (1.5,1.5), beyond both segments, so
        // there is no intersection.
        assertFalse(MathsUtils.checkLineSegmentsIntersect(0, 0, 1, 1, 3, 0, 2, 1));
    }

    @Test
    public void minAndMax() {
        assertEquals(-2L, MathsUtils.min(3L, -2L, 5L));
        assertEquals(1.5, MathsUtils.min(2.0, 1.5), 0);
        assertEquals(7.0, MathsUtils.max(1, 7, 3), 0);
        assertEquals(Integer.valueOf(9), MathsUtils.max(Arrays.asList(4, 9, 2)));
        assertEquals(Integer.valueOf(2), MathsUtils.min(Arrays.asList(4, 9, 2)));
    }
}

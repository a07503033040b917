/*
 * Tests the ordering of dotted version numbers and the parsing, containment and equality of
 * version ranges in interval notation, checked against OSGi Version values.
 */
package com.soltator.util.versioning;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;
import org.osgi.framework.Version;

public class VersionNumberRangeTest {

    @Test
    public void versionOrdering() {
        VersionNumber v2 = new VersionNumber("2"), v21 = new VersionNumber("2.1");
        // Missing trailing parts count as zero, so 2 equals 2.0.0.
        assertEquals(0, v2.compareTo(new VersionNumber("2.0.0")));
        assertTrue(v21.compareTo(v2) > 0);
        // A qualifier after three numbers still sorts 1.9.9.beta-1 below 2; INFINITE is above
        // every version and equal to itself.
        assertTrue(new VersionNumber("1.9.9.beta-1").compareTo(v2) < 0);
        assertTrue(VersionNumber.INFINITE.compareTo(v21) > 0);
        assertTrue(v21.compareTo(VersionNumber.INFINITE) < 0);
        assertEquals(0, VersionNumber.INFINITE.compareTo(VersionNumber.INFINITE));
        List<VersionNumber> sorted = new ArrayList<>();
        for (String v : "10.1 2.0 1.10.0 1.9.9 1.2.3 1.2 1".split(" ")) sorted.add(new VersionNumber(v));
        Collections.sort(sorted);
        // Parts compare as numbers, not text: 1.10.0 follows 1.9.9 and 10.1 follows 2.0.
        assertEquals("[1, 1.2, 1.2.3, 1.9.9, 1.10.0, 2.0, 10.1]", sorted.toString());
        // Empty text, a leading letter and an empty part are rejected.
        for (String bad : new String[] {"", "v1", "1..2"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new VersionNumber(bad));
        }
    }

    @Test
    public void ranges() {
        VersionNumberRange r = new VersionNumberRange("[1.0,2)");
        assertTrue(r.contains(new Version("1.0.0")));
        assertTrue(r.contains(new Version("1.9.9")));
        assertFalse(r.contains(new Version("2.0.0")));
        assertEquals("[1.0.0,2.0.0)", r.toFullString());
        // Bounds are printed and compared with three parts, so ranges written with different
        // lengths are equal.
        assertEquals(new VersionNumberRange("[1,2.0.0)"), r);
        VersionNumberRange open = new VersionNumberRange("(1.0,2.0]");
        assertFalse(open.contains(new Version("1.0.0")));
        assertTrue(open.contains(new Version("2.0.0")));
        assertNotEquals(r, open);
        VersionNumberRange single = new VersionNumberRange("1.2");
        assertTrue(single.contains(new Version("1.2.0")));
        // A bare version is a lower bound only, so it contains everything from 1.2.0 up, including
        // 99.
        assertTrue(single.contains(new Version("99")));
        assertFalse(single.contains(new Version("1.1.9")));
        assertEquals("1.2.0", single.toFullString());
        assertEquals(new VersionNumberRange("1.2.0"), single);
        // Empty text, a missing closing bracket and a bracketed single version are rejected.
        for (String bad : new String[] {"", "[1.0,2.0", "[1.0]"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> new VersionNumberRange(bad));
        }
    }
}

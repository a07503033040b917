/*
 * Checks that ExtensionClassSupport keeps extensions in insertion order with duplicates, finds
 * them by assignable type, and removes every equal entry at once.
 */
package com.soltator.util.javalang;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;

import org.junit.Test;

public class ExtensionClassSupportTest {

    @Test
    public void addGetAndRemove() {
        ExtensionClassSupport s = new ExtensionClassSupport();
        s.addExtension("a");
        s.addExtension(1);
        s.addExtension(new StringBuilder("b"));
        s.addExtension("a");
        // Number matches the Integer; for a missing type the flag true throws
        // NoSuchElementException, while false returns null.
        assertEquals(Integer.valueOf(1), s.getExtension(Number.class, true));
        assertNull(s.getExtension(Double.class, false));
        try {
            s.getExtension(Double.class, true);
            fail();
        } catch (NoSuchElementException e) {
        }
        assertEquals("[a, b, a]", s.getExtensions(CharSequence.class).toString());
        // Both copies of a are removed and the count returned; a second removal finds none.
        assertEquals(2, s.removeExtension("a"));
        assertEquals(0, s.removeExtension("a"));
        assertEquals("b", s.getExtension(CharSequence.class, true).toString());
    }
}

/*
 * Tests expansion of brace patterns into lists of strings, covering numeric ranges, nested
 * alternatives, phrases in quotes or parentheses, rejection of unbalanced patterns, and glob
 * matching over the expansions.
 */
package com.soltator.util.text;

import static com.soltator.util.text.WildcardGlobHelper.PhraseTreatment.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Test;

import com.soltator.util.text.WildcardGlobHelper.InvalidPatternException;

public class SpecialistGlobExpanderTest {

    /**
     * Numeric ranges are on, text inside quotes is kept as it is, and braces inside parentheses
     * are expanded.
     */
    private final SpecialistGlobExpander e = new SpecialistGlobExpander(true, INTERIOR_NOT_EXPANDABLE, INTERIOR_EXPANDABLE);

    @Test
    public void expand() throws Exception {
        assertEquals(asList("abd", "acd"), e.expand("a{b,c}d"));
        assertEquals(asList("ab1", "ab2", "ac"), e.expand("a{b{1,2},c}"));
        // A range may run downwards: 2-1 gives n2 then n1, and the output keeps duplicates and
        // order.
        assertEquals(asList("n1", "n2", "n3", "n7", "n2", "n1"), e.expand("n{1-3,7,2-1}"));
        // With ranges off, 1-3 is a plain alternative.
        assertEquals(asList("n1-3"), new SpecialistGlobExpander(false, NOT_A_SPECIAL_CHAR, NOT_A_SPECIAL_CHAR).expand("n{1-3}"));
        // A comma inside a quoted phrase does not split alternatives, braces inside quotes stay
        // literal, and the quote marks remain in the output.
        assertEquals(asList("x\"a,b\"", "xc", "\"{d,e}\""), e.expand("{x\"a,b\",xc,\"{d,e}\"}"));
        // The comma in (a,b) does not split, but braces inside parentheses expand, giving (x) and
        // (y).
        assertEquals(asList("(a,b)", "(x)", "(y)"), e.expand("{(a,b),({x,y})}"));
    }

    @Test
    public void phraseTreatments() throws Exception {
        SpecialistGlobExpander quotesExpand = new SpecialistGlobExpander(false, INTERIOR_EXPANDABLE, INTERIOR_NOT_EXPANDABLE);
        assertEquals(asList("a", "\"b,c\""), quotesExpand.expand("{a,\"b,c\"}"));
        assertEquals(asList("\"a\"", "\"b\""), quotesExpand.expand("\"{a,b}\""));
        assertEquals(asList("({x,y})"), quotesExpand.expand("({x,y})"));
        assertEquals(asList("(a", "b)"), new SpecialistGlobExpander(false, NOT_A_SPECIAL_CHAR, NOT_A_SPECIAL_CHAR).expand("{(a,b)}"));
        // Unbalanced braces, quotes or parentheses are rejected, including a parenthesis left open
        // around a brace.
        for (String bad : new String[] {"a{b", "a}b", "\"ab", "(a{b,c}", "a)"}) {
            assertThrows(bad, InvalidPatternException.class, () -> e.expand(bad));
        }
    }

    @Test
    public void matchAndArray() throws Exception {
        assertTrue(e.isGlobMatchedNumeric("host{1-3}.*", "host2.example"));
        assertFalse(e.isGlobMatchedNumeric("host{1-3}.*", "host4.example"));
        assertTrue(e.isGlobMatchedNumeric("h?st{a,b}", "hxstb"));
        // ? matches exactly one character, so h?st needs four.
        assertFalse(e.isGlobMatchedNumeric("h?st", "hst"));
        assertArrayEquals(new String[] {"ab", "ac"}, e.expandToArrayUnchecked("a{b,c}"));
        RuntimeException ex = assertThrows(RuntimeException.class, () -> e.expandToArrayUnchecked("a{b"));
        // The unchecked variant wraps the checked exception as the cause of a runtime exception.
        assertTrue(ex.getCause() instanceof InvalidPatternException);
    }
}

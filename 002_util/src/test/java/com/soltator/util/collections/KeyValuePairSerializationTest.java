/*
 * Round-trips key/value lists through the serializer with explicit separators, and checks its
 * single-pair parsing and errors. Keys and values containing '=', newlines, quotes and a trailing
 * backslash, as well as null and empty values, must read back equal. So quoting and escaping have
 * to cover each of these.
 */
package com.soltator.util.collections;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import com.soltator.util.collections.KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators;

public class KeyValuePairSerializationTest {

    private final StringKeyValuePairSerializationWithExplicitSeparators ser = new StringKeyValuePairSerializationWithExplicitSeparators();

    @Test
    public void writeAndReadBack() throws IOException {
        StringKeyValuePairArrayList list = new StringKeyValuePairArrayList();
        list.add("plain", "v a");
        list.add("k=ey", "two\nlines");
        list.add("\"q", "\"quoted\" end\\");
        list.add("\nnl", "x");
        list.add("null", null);
        list.add("empty", "");
        StringWriter out = new StringWriter();
        ser.writeKeyValuePairList(list, out);
        // Text appended after the written list must not be read into it, so the output has to mark
        // its own end.
        StringKeyValuePairList read = ser.readKeyValuePairList(new StringReader(out + "rest"));
        assertEquals(list, read);
    }

    @Test
    public void parseAndErrors() {
        // An unquoted key ends at the first '=', while a quoted key may contain '='.
        assertEquals(StringKeyValuePair.pair("a", "b=c"), ser.parseKeyValuePair("a=b=c"));
        assertEquals(StringKeyValuePair.pair("a=b", "c"), ser.parseKeyValuePair("\"a=b\"=c"));
        // Plain lines without the serializer's framing are rejected, and so is a lone key with no
        // separator.
        assertThrows(IOException.class, () -> ser.readKeyValuePairList(new StringReader("a=1\nb=2\n")));
        assertThrows(IOException.class, () -> ser.readKeyValuePairList(new StringReader("a")));
        for (String bad : new String[] {"::", "\""}) {
            // Each bad string goes in as the first of the three separators, and parsing text that
            // contains it must throw IllegalArgumentException.
            StringKeyValuePairSerializationWithExplicitSeparators s = new StringKeyValuePairSerializationWithExplicitSeparators(bad, ";", "\n");
            assertThrows(IllegalArgumentException.class, () -> s.parseKeyValuePair("a" + bad + "b"));
        }
    }
}

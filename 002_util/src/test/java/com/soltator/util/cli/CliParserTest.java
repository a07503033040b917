/*
 * Checks a command-line parser that reads arguments written as key=value strings. After
 * construction, validate takes the required keys and the allowed keys, and typed getters then
 * convert each value or fall back to the default given. The first test covers trimming, values
 * that contain '=', and socket-address, address, file and integer conversion. The second expects
 * CliException for missing or unknown keys, malformed pairs and non-numeric integers.
 */
package com.soltator.util.cli;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;

public class CliParserTest {

    private static final List<String> KEYS = asList("host", "port", "dir", "name", "addr");

    @Test
    public void parseArguments() throws Exception {
        // The port value has spaces around 12, and name's value itself contains '='. So the
        // integer getter must still give 12, and the split must happen only at the first '='.
        CliParser p = new CliParser(new String[] {"host=127.0.0.1:9000", "port= 12 ", "dir=/tmp/x", "name=a=b"});
        // Only host is required, while addr is allowed but absent, so the addr getters below must
        // return their defaults.
        p.validate(asList("host"), KEYS);
        assertEquals("a=b", p.getRequiredArg("name"));
        assertEquals(new InetSocketAddress("127.0.0.1", 9000), p.getOptionalSocketAddressArg("host", null));
        assertEquals(12, p.getOptionalIntegerArg("port", 1));
        assertEquals(5, p.getOptionalIntegerArg("addr", 5));
        assertEquals(new File("/tmp/x"), p.getOptionalFileArg("dir", null));
        assertEquals("d", p.getOptionalArg("addr", "d"));
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // assertSame: an absent key gives back the very default object, not a new lookup.
        assertSame(lo, p.getOptionalAddressArg("addr", lo));
        assertEquals(lo, new CliParser(new String[] {"addr=127.0.0.1"}).getOptionalAddressArg("addr", (InetAddress) null));
        // The overload with an Object-typed default must still parse a value that is present.
        assertEquals(InetAddress.getByName("127.0.0.4"), new CliParser(new String[] {"addr=127.0.0.4"}).getOptionalAddressArg("addr", (Object) null));
        assertSame(lo, p.getOptionalAddressArg("addr", (Object) lo));
        // usage is expected to list each allowed key as a tab-indented key=xyz line.
        assertTrue(p.usage(KEYS).contains("\tport=xyz\n"));
    }

    @Test
    public void badArguments() {
        CliException e = assertThrows(CliException.class, () -> new CliParser(new String[] {"zz=1"}).validate(asList("host"), KEYS));
        assertTrue(e.getMessage().contains("Missing arguments [host]"));
        e = assertThrows(CliException.class, () -> new CliParser(new String[] {"host=h", "zz=1"}).validate(asList("host"), KEYS));
        assertTrue(e.getMessage().contains("Unknown arguments [zz]"));
        // Each string lacks the '=', the key or the value. The lambda covers both construction and
        // lookup, so the error may come from either.
        for (String bad : new String[] {"novalue", "=x", "key="}) {
            assertThrows(CliException.class, () -> new CliParser(new String[] {bad}).getOptionalArg("key", null));
        }
        assertThrows(CliException.class, () -> new CliParser(new String[] {"port=x1"}).getOptionalIntegerArg("port", 1));
    }
}

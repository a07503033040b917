/*
 * Checks how CloudsoftColor parses colour text and orders colours, against the named constants and
 * expected HSB triples.
 */
package com.soltator.util;

import static com.soltator.util.CloudsoftColor.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CloudsoftColorTest {

    @Test
    public void fromString() {
        assertSame(RED, CloudsoftColor.fromString("red"));
        assertSame(BLUE, CloudsoftColor.fromString("Blue"));
        assertArrayEquals(new float[] {0.5f, 0.25f, 1f}, CloudsoftColor.fromString("hsb:0.5,0.25,1").getHSB(), 0);
        // The vary: form keeps red's hue of 0, while brightness may land anywhere from 0.5 to 1.
        float[] varied = CloudsoftColor.fromString("vary:red").getHSB();
        assertEquals(0, varied[0], 0);
        assertTrue(varied[2] >= 0.5 && varied[2] <= 1);
        // An unknown name such as mauve gives GRAY instead of an error.
        assertSame(GRAY, CloudsoftColor.fromString("mauve"));
    }

    @Test
    public void parseColorAndOrder() {
        assertEquals(0, parseColor("rgb:255,0,0").compareTo(RED));
        // The hsv: hue is in degrees, so 180 becomes 180/360 = 0.5, while hsb: takes fractions
        // directly.
        assertArrayEquals(new float[] {0.5f, 1f, 1f}, parseColor("hsv:180,1,1").getHSB(), 1e-6f);
        assertArrayEquals(new float[] {0.5f, 1f, 1f}, parseColor("hsb:0.5,1,1").getHSB(), 0);
        assertSame(GRAY, parseColor("cmyk:0,0,0,0"));

        assertTrue(RED.compareTo(BLUE) < 0);
        assertTrue(GRAY.compareTo(BLACK) > 0);
        assertEquals(0, rgb(0, 0, 255).compareTo(BLUE));
        assertEquals(-1, RED.compareTo(null));
    }
}

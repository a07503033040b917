/*
 * Tests slash-separated resource locations and the tree built from them: parent, containment,
 * depth and distance between locations, then children, leaves, lookup by name, inherited
 * geography, metadata merging and equality of trees.
 */
package com.soltator.util.resource.basic;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.soltator.util.resource.Geography;

@SuppressWarnings("deprecation")
public class BasicLocationTreeTest {

    /**
     * soho is written without a leading slash, yet its name is /gb/london/soho, so the path is
     * read from the root.
     */
    private final BasicResourceLocation gb = new BasicResourceLocation("/gb"), london = new BasicResourceLocation("/gb/london"),
            soho = new BasicResourceLocation("gb/london/soho"), leeds = new BasicResourceLocation("/gb/leeds");

    @Test
    public void locations() {
        assertEquals(gb, london.getParent());
        assertEquals(BasicResourceLocation.ROOT, gb.getParent());
        assertNull(BasicResourceLocation.ROOT.getParent());
        assertTrue(gb.contains(soho));
        assertTrue(gb.contains(gb));
        assertFalse(london.contains(gb));
        assertFalse(london.contains(leeds));
        assertTrue(gb.hasImmediateChild(london));
        assertFalse(gb.hasImmediateChild(soho));
        assertEquals(3, soho.depth());
        // soho (/gb/london/soho) and leeds (/gb/leeds) share only /gb, so the common depth is 1
        // and the distance is (3-1)+(2-1)=3 steps through gb.
        assertEquals(1, soho.commonDepth(leeds));
        assertEquals(3, soho.distanceTo(leeds));
        assertEquals("/gb/london/soho", soho.getName());
        assertEquals("soho", soho.getSimpleName());
        assertEquals("/", BasicResourceLocation.ROOT.getName());
    }

    @Test
    public void tree() {
        BasicLocationTree t = new BasicLocationTree(asList(gb, london, soho, leeds));
        assertEquals(asList(london, leeds), t.getChildrenOf(gb));
        // Leaves of the root are the locations without children, in the order given to the
        // constructor.
        assertEquals(asList(soho, leeds), t.getLeavesOf(t.getRoot()));
        assertEquals(asList(soho), t.getLeavesOf(soho));
        assertSame(london, t.getLocationByName("/gb/london"));
        assertSame(t.getRoot(), t.getLocationByName("/"));
        assertNull(t.getLocationByName("/fr"));

        Geography g = new Geography() { };
        t.setGeographyOf(gb, g);
        // A geography set on gb is found for soho by walking up its parents; a location outside
        // the tree gets null.
        assertSame(g, t.getGeographyOf(soho));
        assertNull(t.getGeographyOf(new BasicResourceLocation("/fr")));

        t.addMetaData(london, "k", "1");
        Map<String, String> more = new LinkedHashMap<String, String>();
        more.put("k", "2");
        more.put("j", "3");
        t.addMetaData(london, more);
        // Adding a map merges into the existing metadata, replacing k with 2, and lookup finds the
        // entry through an equal location rather than the same instance.
        assertEquals(more, t.getMetaDataOf(new BasicResourceLocation("/gb/london")));
        t.clearMetaData(london);
        assertEquals(Collections.emptyMap(), t.getMetaDataOf(london));

        BasicLocationTree u = new BasicLocationTree(asList(gb, london, soho, leeds));
        u.setGeographyOf(gb, g);
        // Trees compare by content: the same locations and geography make them equal, and so does
        // copying; adding a resource to one makes them differ.
        assertEquals(t, u);
        assertEquals(t, new BasicLocationTree(t));
        u.addResource(leeds, more);
        assertNotEquals(t, u);
    }
}

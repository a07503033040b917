/*
 * Keeps a flat list of path-like resource locations and works out tree relations from their path
 * parts rather than from stored links. Children, leaves and containment are found by scanning the
 * list and asking each BasicResourceLocation about prefixes. Geographies and string metadata live
 * in side maps keyed by location equality, so any location with the same parts finds the same
 * entries. Geography lookup falls back to the nearest ancestor that has one, walking getParent up
 * to the root. The static path helpers here are also what BasicResourceLocation uses to turn paths
 * into part lists and back.
 */
package com.soltator.util.resource.basic;

import com.soltator.util.StringUtils;
import com.soltator.util.resource.Geography;
import com.soltator.util.resource.LocationTree;
import com.soltator.util.resource.ResourceLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the locations of resources of various kinds as a tree of paths,
 * with optional geographies and metadata attached to locations. The root
 * location is "/".
 * 
 * Example path: "/gb/london"
 *
 * @deprecated
 */
@Deprecated
public final class BasicLocationTree implements LocationTree {
    public final static BasicLocationTree EMPTY = new BasicLocationTree();
    public final static char CHAR_SEPERATOR = '/';
    public final static String SEPARATOR = "/";
    
    /**
     * The root is not stored in locations; getRoot and getLocationByName answer it directly. Its
     * path parses to an empty part list.
     */
    private static final BasicResourceLocation ROOT = new BasicResourceLocation(SEPARATOR);
    
    /**
     * A list, not a set: adding the same location twice keeps both entries, and insertion order
     * counts in equals and hashCode.
     */
    private final List<BasicResourceLocation> locations = new ArrayList<BasicResourceLocation>();
    private final Map<ResourceLocation,Geography> geographies = new HashMap<ResourceLocation,Geography>();
    private final Map<ResourceLocation,Map<String,String>> metaDatas = new HashMap<ResourceLocation,Map<String,String>>();
    
    public BasicLocationTree() {
        // need just the ROOT
    }
    
    public BasicLocationTree(Collection<BasicResourceLocation> locs) {
        for (BasicResourceLocation loc : locs) {
            addResource(loc);
        }
    }
    
    /**
     * Clones all locations, geographies and metadata from the given source. Does not update anything associated
     * with {@link ResourceLocation} instances (e.g. their parent instances).
     */
    public BasicLocationTree(BasicLocationTree copy) {
        // Location and geography instances are shared with the source tree. Each metadata map is
        // copied, so later metadata changes in either tree do not affect the other.
        locations.addAll(copy.locations);
        geographies.putAll(copy.geographies);
        for (Map.Entry<ResourceLocation, Map<String, String>> entry : copy.metaDatas.entrySet()) {
            metaDatas.put(entry.getKey(), new LinkedHashMap<String, String>(entry.getValue()));
        }
    }
    
    /**
     * Drops one leading separator and splits the rest, so "/gb/london" gives [gb, london] and "/"
     * gives an empty list. String.split drops trailing empty strings, so "/gb/" also gives [gb].
     * The path must have at least one character.
     */
    static List<String> pathToStringList(String path) {
        if (path.charAt(0) == CHAR_SEPERATOR) {
            path = path.substring(1);
        }
        if (path.length() == 0) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(Arrays.asList(path.split(SEPARATOR)));
        }
    }
    
    /**
     * Inverse of pathToStringList: [gb, london] becomes "/gb/london".
     */
    static String stringListToPath(List<String> parts) {
        return new StringBuilder(CHAR_SEPERATOR+"").append(StringUtils.join(parts, SEPARATOR)).toString();
    }
    
    @Override
    public Collection<ResourceLocation> getAllLocations() {
        return Collections.unmodifiableCollection(locations);
    }

    @Override
    public Map<ResourceLocation, Geography> getAllGeographies() {
        return Collections.unmodifiableMap(geographies);
    }

    /**
     * Casts the argument, so it must be a BasicResourceLocation. A child is any stored location
     * exactly one part deeper under this prefix; grandchildren are left out.
     */
    @Override
    public Collection<ResourceLocation> getChildrenOf(ResourceLocation parent) {
        BasicResourceLocation p = (BasicResourceLocation) parent;
        List<ResourceLocation> children = new ArrayList<ResourceLocation>();
        for (BasicResourceLocation b : locations) {
            if (p.hasImmediateChild(b))
                children.add(b);
        }
        return children;
    }

    /**
     * contains is true for the location itself, so a stored location with nothing below it is
     * returned as its own only leaf.
     */
    @Override
    public Collection<ResourceLocation> getLeavesOf(ResourceLocation location) {
        List<ResourceLocation> result = new ArrayList<ResourceLocation>();
        for (BasicResourceLocation b : locations) {
            if (location.contains(b) && isLeaf(b))
                result.add(b);
        }
        return result;
    }

    /**
     * A location is a leaf when no other stored location lies under it; it need not be stored
     * itself. Each call scans the whole list, so getLeavesOf is quadratic in the number of
     * locations.
     */
    public boolean isLeaf(ResourceLocation loc) {
        for (BasicResourceLocation contender : locations) {
            if (!loc.equals(contender) && loc.contains(contender))
                return false;
        }
        return true;
    }

    @Override
    public ResourceLocation getRoot() {
        return ROOT;
    }

    @Override
    public Map<String, String> getMetaDataOf(ResourceLocation location) {
        Map<String,String> result = metaDatas.get(location);
        return result != null ? Collections.unmodifiableMap(result) : Collections.<String,String>emptyMap();
    }

    /**
     * Tries an exact match first, then recurses through getParent. For "/gb/london" with only
     * "/gb" set, the second step finds it; if the root is reached without a match, its null parent
     * ends the walk and null is returned. This works because parents built by getParent equal
     * stored keys with the same parts.
     */
    @Override
    public Geography getGeographyOf(ResourceLocation location) {
        Geography result = geographies.get(location);
        if (result != null) {
            return result;
        } else {
            ResourceLocation parent = location.getParent();
            return parent == null ? null : getGeographyOf(parent);
        }
    }

    public void setGeographyOf(ResourceLocation location, Geography geography) {
        geographies.put(location, geography);
    }

    public void addResource(BasicResourceLocation l) {
        locations.add(l);
    }
    
    /**
     * Replaces any earlier metadata for l instead of merging, storing a copy of the given map.
     */
    public void addResource(BasicResourceLocation l, Map<String,String> metaData) {
        locations.add(l);
        metaDatas.put(l, new LinkedHashMap<String, String>(metaData));
    }

    /**
     * Merges into the existing map, creating an insertion-ordered one on first use; for a repeated
     * key the new value wins.
     */
    public void addMetaData(ResourceLocation l, Map<String,String> metaData) {
        Map<String, String> existing = metaDatas.get(l);
        if (existing == null) {
            existing = new LinkedHashMap<String, String>();
            metaDatas.put(l, existing);
        }
        existing.putAll(metaData);
    }

    public void addMetaData(ResourceLocation loc, String key, String val) {
        addMetaData(loc, Collections.singletonMap(key, val));
    }

    public void clearMetaData(BasicResourceLocation l) {
        metaDatas.remove(l);
    }

    public void clearAllMetaData() {
        metaDatas.clear();
    }
    
    /**
     * Locations compare as lists, so two trees holding the same locations added in another order
     * are unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof BasicLocationTree == false)
            return false;
        
        BasicLocationTree otherTree = (BasicLocationTree) other;
        if (locations.equals(otherTree.locations) &&
                geographies.equals(otherTree.geographies) &&
                metaDatas.equals(otherTree.metaDatas)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + locations.hashCode();
        result = 31 * result + geographies.hashCode();
        result = 31 * result + metaDatas.hashCode();
        return result;
    }

    /**
     * Names are full paths such as "/gb/london". The root is checked first because it is not in
     * the list; otherwise the first stored location with that path is returned, or null.
     */
    @Override
    public ResourceLocation getLocationByName(String name) {
        if (ROOT.getName().equals(name))
            return ROOT;
        for (ResourceLocation location : locations) {
            if (location.getName().equals(name))
                return location;
        }
        return null;
    }
}

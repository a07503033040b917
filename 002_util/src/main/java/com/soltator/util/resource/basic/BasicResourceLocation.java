/*
 * Models a location as the list of its path parts and answers every tree question by comparing
 * those lists. Containment and immediate-child tests check for a prefix, while depth, common depth
 * and distance count parts. Equality and hashing use the parts alone, which lets BasicLocationTree
 * use these objects as map keys.
 */
package com.soltator.util.resource.basic;

import com.soltator.util.resource.ResourceLocation;

import java.util.List;

/**
 * Represents the location of a resource.
 * 
 * Example path: "/gb/london"
 */
public final class BasicResourceLocation implements ResourceLocation {
    
    public static final BasicResourceLocation NOWHERE = new BasicResourceLocation("/nowhere");
    public static final BasicResourceLocation ROOT = new BasicResourceLocation("/");
    private static final long serialVersionUID = -3657107090078210252L;
    
    private final List<String> parts;

    public BasicResourceLocation(String path) {
        this.parts = BasicLocationTree.pathToStringList(path);
    }
    
    /**
     * Stores the given list as is; getParent passes a subList here.
     */
    public BasicResourceLocation(List<String> parts) {
        this.parts = parts;
    }

    @Override
    public String getConstructionString() {
        return BasicLocationTree.stringListToPath(parts);
    }
    
    /**
     * True only for exactly one more part under this prefix: "/gb" has "/gb/london" but not
     * "/gb/london/soho" or itself.
     */
    public boolean hasImmediateChild(ResourceLocation other) {
        if (other instanceof BasicResourceLocation == false)
            return false;
        List<String> otherParts = ((BasicResourceLocation)other).parts;
        if (otherParts.size() == parts.size()+1 && parts.equals(otherParts.subList(0, parts.size()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefix test that includes equality; the root, with no parts, contains every
     * BasicResourceLocation.
     */
    @Override
    public boolean contains(ResourceLocation other) {
        if (other instanceof BasicResourceLocation == false)
            return false;
        
        List<String> otherParts = ((BasicResourceLocation)other).parts;
        if (otherParts.size() >= parts.size() && parts.equals(otherParts.subList(0, parts.size()))) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public String getName() {
        return getConstructionString();
    }

    @Override
    public String getSimpleName() {
        return parts.isEmpty() ? "" : parts.get(parts.size()-1);
    }
    
    /**
     * Drops the last part, so "/gb/london" gives "/gb"; the root returns null, which ends upward
     * walks such as getGeographyOf.
     */
    @Override
    public ResourceLocation getParent() {
        if (parts.isEmpty()) 
            return null;
        
        return new BasicResourceLocation(parts.subList(0, parts.size()-1));
    }
    
    @Override
    public int depth() {
        return parts.size();
    }

    /**
     * Counts matching leading parts: "/gb/london" and "/gb/leeds" give 1.
     */
    @Override
    public int commonDepth(ResourceLocation other) {
        if (other instanceof BasicResourceLocation == false)
            return 0;
        
        int result = 0;
        List<String> otherParts = ((BasicResourceLocation)other).parts;
        for (result = 0; result < Math.min(parts.size(), otherParts.size()); result++) {
            if (!parts.get(result).equals(otherParts.get(result)))
                break;
        }
        return result;
    }

    /**
     * Steps up to the common ancestor and down again: for the pair above, (2-1)+(2-1) = 2.
     */
    @Override
    public int distanceTo(ResourceLocation other) {
        int commonDepth = commonDepth(other);
        return (depth()-commonDepth) + (other.depth()-commonDepth);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BasicResourceLocation && parts.equals(((BasicResourceLocation)obj).parts))
            return true;
        return false;
    }
    
    @Override
    public int hashCode() {
        return parts.hashCode();
    }
    
    @Override
    public String toString() {
        return getName();
    }
}

package com.soltator.util.resource;

import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;

/**
 * A location in a tree of resource paths, such as "/gb/london".
 */
public interface ResourceLocation extends StringConstructible, Serializable {

    /** The full path, such as "/gb/london". */
    String getName();

    /** The last path segment, such as "london"; empty for the root. */
    String getSimpleName();

    /** null for the root. */
    ResourceLocation getParent();

    /** Number of path segments; 0 for the root. */
    int depth();

    /** Number of leading path segments shared with other. */
    int commonDepth(ResourceLocation other);

    /** Steps up to the common ancestor plus steps down to other. */
    int distanceTo(ResourceLocation other);

    /** True if other is this location or lies beneath it. */
    boolean contains(ResourceLocation other);
}

package com.soltator.util.resource;

/**
 * Marker for the geography attached to a location in a {@link LocationTree}.
 */
public interface Geography {
}

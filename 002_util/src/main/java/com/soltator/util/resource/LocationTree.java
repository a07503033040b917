package com.soltator.util.resource;

import java.util.Collection;
import java.util.Map;

/**
 * A tree of resource locations, with optional geographies and metadata attached to locations.
 */
public interface LocationTree {

    Collection<ResourceLocation> getAllLocations();

    Map<ResourceLocation, Geography> getAllGeographies();

    Collection<ResourceLocation> getChildrenOf(ResourceLocation parent);

    /** Stored locations at or beneath location that have nothing stored beneath them. */
    Collection<ResourceLocation> getLeavesOf(ResourceLocation location);

    ResourceLocation getRoot();

    Map<String, String> getMetaDataOf(ResourceLocation location);

    /** The geography of the location, or of its nearest ancestor that has one; null if none. */
    Geography getGeographyOf(ResourceLocation location);

    /** Looks up a location by its full path, or null if there is none. */
    ResourceLocation getLocationByName(String name);
}

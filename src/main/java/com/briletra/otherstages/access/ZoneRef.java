/*
 * Identifies a zone by its kind and id.
 */
package com.briletra.otherstages.access;

import net.minecraft.resources.ResourceLocation;

public record ZoneRef(
    ZoneType type,
    ResourceLocation id
) {
}

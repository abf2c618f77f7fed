/*
 * Names one zone to check, whether a biome, a structure or a dimension. Only the holder that
 * matches the type is set; dimension targets carry neither holder.
 * ZoneAccessService.evaluateTarget picks the resolver by type.
 */
package com.briletra.otherstages.access;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public record AccessTarget(
    ZoneType type,
    ResourceLocation id,
    Holder<Biome> biomeHolder,
    Holder<Structure> structureHolder
) {
    public static AccessTarget biome(Holder<Biome> biomeHolder, ResourceLocation biomeId) {
        return new AccessTarget(ZoneType.BIOME, biomeId, biomeHolder, null);
    }

    public static AccessTarget structure(Holder<Structure> structureHolder, ResourceLocation structureId) {
        return new AccessTarget(ZoneType.STRUCTURE, structureId, null, structureHolder);
    }

    public static AccessTarget dimension(ResourceLocation dimensionId) {
        return new AccessTarget(ZoneType.DIMENSION, dimensionId, null, null);
    }
}

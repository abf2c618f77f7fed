/*
 * Bundles ten lists of stage definitions, one per restriction kind (dimension, biome, mob, item,
 * menu, block interaction, structure, recipe, enchantment and villager trade). It adds eight sets
 * of blocked ids, namespaces and tags: three for structures, three for biomes, one for mobs and
 * one for dimensions. empty() fills every component with List.of() or Set.of(), so callers can
 * iterate or test membership without null checks but cannot add to the result.
 */
package com.briletra.otherstages.snapshot;

import com.briletra.otherstages.data.StageDefinition;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Components are positional: the canonical constructor takes the ten lists and then the eight sets
 * in exactly this order. Adding or reordering a component therefore means updating every
 * constructor call, empty() included.
 */
public record RestrictionIndexes(
    List<StageDefinition> dimensionRestrictedStages,
    List<StageDefinition> biomeRestrictedStages,
    List<StageDefinition> mobRestrictedStages,
    List<StageDefinition> itemRestrictedStages,
    List<StageDefinition> menuRestrictedStages,
    List<StageDefinition> blockInteractionRestrictedStages,
    List<StageDefinition> structureRestrictedStages,
    List<StageDefinition> recipeRestrictedStages,
    List<StageDefinition> enchantmentRestrictedStages,
    List<StageDefinition> villagerTradeRestrictedStages,
    Set<ResourceLocation> blockedStructures,
    Set<String> blockedStructureNamespaces,
    Set<TagKey<Structure>> blockedStructureTags,
    Set<ResourceLocation> blockedBiomes,
    Set<String> blockedBiomeNamespaces,
    Set<TagKey<Biome>> blockedBiomeTags,
    Set<ResourceLocation> blockedMobs,
    Set<ResourceLocation> blockedDimensions
) {

    public static RestrictionIndexes empty() {
        return new RestrictionIndexes(
            List.of(), List.of(), List.of(), List.of(), List.of(),
            List.of(), List.of(), List.of(), List.of(), List.of(),
            Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of()
        );
    }
}

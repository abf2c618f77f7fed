/*
 * Turns a stage load result into a RestrictionSnapshot for a given revision. compile merges the
 * loader's diagnostics with validator findings, and if any is an error it returns a snapshot
 * carrying only the revision, diagnostics and mode. Otherwise it sorts stages by order then name,
 * calls freeze on each, and has compileIndexes sort them into per-restriction lists and union
 * their blocked ids into lookup sets, all handed out as unmodifiable copies.
 */
package com.briletra.otherstages.snapshot;

import com.briletra.otherstages.data.StageDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class RestrictionCompiler {

    private RestrictionCompiler() {
    }

    /**
     * Validation runs on the loaded map before any sorting or freezing, so on the error path this
     * method never calls freeze.
     */
    public static RestrictionSnapshot compile(long revision, StageDefinitionLoadResult loadResult, RequirementMode requirementMode) {
        // Copied so that adding validator findings leaves loadResult's own list unchanged.
        List<LoadDiagnostic> diagnostics = new ArrayList<>(loadResult.diagnostics());
        diagnostics.addAll(StageValidator.validate(loadResult.stagesByName(), requirementMode));
        // Ties on order break by name, e.g. order 2 "b", order 1 "c", order 1 "a" sort to a, c, b;
        // this fixes the iteration order of everything built below.
        List<StageDefinition> orderedStages = loadResult.stagesByName().values().stream()
            .sorted(Comparator.comparingInt(StageDefinition::getOrder).thenComparing(StageDefinition::getName))
            .toList();

        // A single ERROR voids the compile: no stages, an empty graph and empty indexes, but every
        // diagnostic is kept so hasErrors reports true.
        if (diagnostics.stream().anyMatch(LoadDiagnostic::isError)) {
            return new RestrictionSnapshot(
                revision,
                Map.of(),
                List.of(),
                StageGraph.empty(),
                RestrictionIndexes.empty(),
                List.copyOf(diagnostics),
                requirementMode
            );
        }

        // Called only on the success path, after validation passed and before the stages are
        // shared through the snapshot.
        for (StageDefinition stage : orderedStages) {
            stage.freeze();
        }

        // LinkedHashMap keeps the sorted order for anyone iterating the snapshot's map; the
        // unmodifiable wrapper stops callers from changing it.
        Map<String, StageDefinition> stagesByName = new LinkedHashMap<>();
        for (StageDefinition stage : orderedStages) {
            stagesByName.put(stage.getName(), stage);
        }

        StageGraph stageGraph = StageGraph.from(orderedStages);
        RestrictionIndexes indexes = compileIndexes(orderedStages);
        return new RestrictionSnapshot(
            revision,
            Collections.unmodifiableMap(stagesByName),
            List.copyOf(orderedStages),
            stageGraph,
            indexes,
            List.copyOf(diagnostics),
            requirementMode
        );
    }

    /**
     * One pass over the sorted stages: a stage joins every category list it qualifies for, so it
     * may appear in several, and each list follows stage order.
     */
    private static RestrictionIndexes compileIndexes(List<StageDefinition> orderedStages) {
        List<StageDefinition> dimensionRestricted = new ArrayList<>();
        List<StageDefinition> biomeRestricted = new ArrayList<>();
        List<StageDefinition> mobRestricted = new ArrayList<>();
        List<StageDefinition> itemRestricted = new ArrayList<>();
        List<StageDefinition> menuRestricted = new ArrayList<>();
        List<StageDefinition> blockInteractionRestricted = new ArrayList<>();
        List<StageDefinition> structureRestricted = new ArrayList<>();
        List<StageDefinition> recipeRestricted = new ArrayList<>();
        List<StageDefinition> enchantmentRestricted = new ArrayList<>();
        List<StageDefinition> villagerTradeRestricted = new ArrayList<>();

        // These sets union blocked ids across stages, so an id blocked twice is stored once; only
        // dimensions, biomes, mobs and structures are gathered this way, the other categories
        // record just the stages.
        Set<ResourceLocation> blockedStructures = new LinkedHashSet<>();
        Set<String> blockedStructureNamespaces = new LinkedHashSet<>();
        Set<TagKey<Structure>> blockedStructureTags = new LinkedHashSet<>();
        Set<ResourceLocation> blockedBiomes = new LinkedHashSet<>();
        Set<String> blockedBiomeNamespaces = new LinkedHashSet<>();
        Set<TagKey<Biome>> blockedBiomeTags = new LinkedHashSet<>();
        Set<ResourceLocation> blockedMobs = new LinkedHashSet<>();
        Set<ResourceLocation> blockedDimensions = new LinkedHashSet<>();

        for (StageDefinition stage : orderedStages) {
            if (!stage.getBlockedDimensions().isEmpty()) {
                dimensionRestricted.add(stage);
                blockedDimensions.addAll(stage.getBlockedDimensions());
            }
            // Biomes and structures use the stage's has...Restrictions flag rather than an
            // emptiness check, and spread ids, namespaces and tags over three separate sets.
            if (stage.hasBiomeRestrictions()) {
                biomeRestricted.add(stage);
                blockedBiomes.addAll(stage.getBlockedBiomes());
                blockedBiomeNamespaces.addAll(stage.getBlockedBiomeNamespaces());
                // Raw tag ids become biome TagKeys here, so later lookups compare typed keys.
                for (ResourceLocation biomeTag : stage.getBlockedBiomeTags()) {
                    blockedBiomeTags.add(TagKey.m_203882_(Registries.f_256952_, biomeTag));
                }
            }
            if (!stage.getBlockedMobs().isEmpty()) {
                mobRestricted.add(stage);
                blockedMobs.addAll(stage.getBlockedMobs());
            }
            if (stage.hasItemRestrictions()) {
                itemRestricted.add(stage);
            }
            if (stage.hasMenuRestrictions()) {
                menuRestricted.add(stage);
            }
            if (stage.hasBlockInteractionRestrictions()) {
                blockInteractionRestricted.add(stage);
            }
            if (stage.hasStructureRestrictions()) {
                structureRestricted.add(stage);
                blockedStructures.addAll(stage.getBlockedStructures());
                blockedStructureNamespaces.addAll(stage.getBlockedStructureNamespaces());
                for (ResourceLocation structureTag : stage.getBlockedStructureTags()) {
                    blockedStructureTags.add(TagKey.m_203882_(Registries.f_256944_, structureTag));
                }
            }
            if (!stage.getBlockedRecipes().isEmpty()) {
                recipeRestricted.add(stage);
            }
            if (!stage.getBlockedEnchantments().isEmpty()) {
                enchantmentRestricted.add(stage);
            }
            if (!stage.getBlockedVillagerTrades().isEmpty()) {
                villagerTradeRestricted.add(stage);
            }
        }

        // List.copyOf keeps stage order, but Set.copyOf has no defined iteration order, so the
        // LinkedHashSet ordering is not carried over; both copies reject null elements.
        return new RestrictionIndexes(
            List.copyOf(dimensionRestricted),
            List.copyOf(biomeRestricted),
            List.copyOf(mobRestricted),
            List.copyOf(itemRestricted),
            List.copyOf(menuRestricted),
            List.copyOf(blockInteractionRestricted),
            List.copyOf(structureRestricted),
            List.copyOf(recipeRestricted),
            List.copyOf(enchantmentRestricted),
            List.copyOf(villagerTradeRestricted),
            Set.copyOf(blockedStructures),
            Set.copyOf(blockedStructureNamespaces),
            Set.copyOf(blockedStructureTags),
            Set.copyOf(blockedBiomes),
            Set.copyOf(blockedBiomeNamespaces),
            Set.copyOf(blockedBiomeTags),
            Set.copyOf(blockedMobs),
            Set.copyOf(blockedDimensions)
        );
    }
}

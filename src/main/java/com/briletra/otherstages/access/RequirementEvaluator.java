/*
 * Passes straight through to StageManager for each of the three zone kinds. The can-access methods
 * take a prebuilt PlayerStageContext and return a boolean. The required-stage methods take the
 * player and return the requirement name, which resolvers hand to AccessDecision.deny.
 */
package com.briletra.otherstages.access;

import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageContext;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class RequirementEvaluator {
    private RequirementEvaluator() {
    }

    public static boolean canAccessBiome(PlayerStageContext context, Holder<Biome> biomeHolder, ResourceLocation biomeId) {
        return StageManager.canAccessBiome(context, biomeHolder, biomeId);
    }

    /**
     * The resolvers call this only after canAccessBiome returns false. A null or blank result
     * becomes an empty missing-stage list in the denial.
     */
    public static String getRequiredStageForBiome(ServerPlayer player, Holder<Biome> biomeHolder, ResourceLocation biomeId) {
        return StageManager.getRequiredStageForBiome(player, biomeHolder, biomeId);
    }

    public static boolean canAccessStructure(PlayerStageContext context, Holder<Structure> structureHolder, ResourceLocation structureId) {
        return StageManager.canAccessStructure(context, structureHolder, structureId);
    }

    public static String getRequiredStageForStructure(ServerPlayer player, Holder<Structure> structureHolder, ResourceLocation structureId) {
        return StageManager.getRequiredStageForStructure(player, structureHolder, structureId);
    }

    public static boolean canAccessDimension(PlayerStageContext context, ResourceLocation dimensionId) {
        return StageManager.canAccessDimension(context, dimensionId);
    }

    public static String getRequiredStageForDimension(ServerPlayer player, ResourceLocation dimensionId) {
        return StageManager.getRequiredStageForDimension(player, dimensionId);
    }
}

/*
 * Entry point that routes each access question to the matching zone resolver. It also offers
 * overloads that take a ServerPlayer and build a fresh PlayerAccessContext on each call, and
 * context overloads that let a caller reuse one context.
 */
package com.briletra.otherstages.access;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ZoneAccessService {
    private ZoneAccessService() {
    }

    /**
     * Checks the player's own level under REMAIN.
     */
    public static AccessDecision evaluatePoint(PlayerAccessContext context, Vec3 position) {
        return evaluatePoint(context, context.player().m_284548_(), position, AccessAction.REMAIN);
    }

    /**
     * The dimension is checked first and a denial there is returned at once; the biome is checked
     * only when the dimension allows. Point checks cover only dimension and biome; structures are
     * evaluated only through evaluateTarget or evaluateStructure.
     */
    public static AccessDecision evaluatePoint(PlayerAccessContext context, ServerLevel level, Vec3 position, AccessAction action) {
        AccessDecision dimensionDecision = evaluateDimension(context, level.m_46472_().m_135782_(), action);
        if (!dimensionDecision.allowed()) {
            return dimensionDecision;
        }

        BlockPos blockPos = BlockPos.m_274446_(position);
        Holder<Biome> biomeHolder = level.m_204166_(blockPos);
        // If the holder yields no key, biomeId is null, which BiomeZoneResolver answers with
        // ZONE_NOT_RESTRICTED.
        ResourceLocation biomeId = biomeHolder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
        return evaluateBiome(context, biomeHolder, biomeId, action);
    }

    /**
     * The result is the destination point's decision under REMAIN.
     */
    public static AccessDecision evaluateTransition(PlayerAccessContext context, Vec3 from, Vec3 to, AABB sweptBox) {
        return evaluatePoint(context, to);
    }

    public static AccessDecision evaluateTarget(PlayerAccessContext context, AccessTarget target, AccessAction action) {
        // The switch has no default, so it must list every ZoneType constant; adding a new zone
        // type needs a new case here.
        return switch (target.type()) {
            case BIOME -> evaluateBiome(context, target.biomeHolder(), target.id(), action);
            case STRUCTURE -> evaluateStructure(context, target.structureHolder(), target.id(), action);
            case DIMENSION -> evaluateDimension(context, target.id(), action);
        };
    }

    /**
     * Each call builds a new stage context; a caller checking many zones for one player can build
     * a context once and use the context overloads instead.
     */
    public static AccessDecision evaluateBiome(ServerPlayer player, Holder<Biome> biomeHolder, ResourceLocation biomeId, AccessAction action) {
        return evaluateBiome(PlayerAccessContext.from(player), biomeHolder, biomeId, action);
    }

    public static AccessDecision evaluateBiome(
        PlayerAccessContext context,
        Holder<Biome> biomeHolder,
        ResourceLocation biomeId,
        AccessAction action
    ) {
        return BiomeZoneResolver.evaluate(context, biomeHolder, biomeId, action);
    }

    public static AccessDecision evaluateStructure(
        ServerPlayer player,
        Holder<Structure> structureHolder,
        ResourceLocation structureId,
        AccessAction action
    ) {
        return evaluateStructure(PlayerAccessContext.from(player), structureHolder, structureId, action);
    }

    public static AccessDecision evaluateStructure(
        PlayerAccessContext context,
        Holder<Structure> structureHolder,
        ResourceLocation structureId,
        AccessAction action
    ) {
        return StructureZoneResolver.evaluate(context, structureHolder, structureId, action);
    }

    public static AccessDecision evaluateDimension(ServerPlayer player, ResourceLocation dimensionId, AccessAction action) {
        return evaluateDimension(PlayerAccessContext.from(player), dimensionId, action);
    }

    public static AccessDecision evaluateDimension(PlayerAccessContext context, ResourceLocation dimensionId, AccessAction action) {
        return DimensionZoneResolver.evaluate(context, dimensionId, action);
    }
}

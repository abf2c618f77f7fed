/*
 * Decides dimension access. Unlike the biome and structure resolvers, it has no monitored-zone
 * step and no per-type toggle: only the stage-mode flag is checked, so every dimension goes on to
 * bypass and the stage requirement. Its reason is never ZONE_NOT_RESTRICTED.
 */
package com.briletra.otherstages.access;

import com.briletra.otherstages.core.ConfigManager;

import net.minecraft.resources.ResourceLocation;

public final class DimensionZoneResolver {
    private DimensionZoneResolver() {
    }

    public static AccessDecision evaluate(PlayerAccessContext context, ResourceLocation dimensionId, AccessAction action) {
        ZoneRef zone = new ZoneRef(ZoneType.DIMENSION, dimensionId);

        if (!ConfigManager.ENABLE_STAGE_MODE.get()) {
            return AccessDecision.allow(zone, action, DenialReason.STAGE_MODE_DISABLED);
        }

        if (BypassPolicy.canBypass(context.player(), ZoneType.DIMENSION, action)) {
            return AccessDecision.allow(zone, action, DenialReason.BYPASS_ALLOWED);
        }

        if (RequirementEvaluator.canAccessDimension(context.stages(), dimensionId)) {
            return AccessDecision.allow(zone, action, DenialReason.NONE);
        }

        return AccessDecision.deny(zone, action, RequirementEvaluator.getRequiredStageForDimension(context.player(), dimensionId));
    }
}

/*
 * Decides biome access by running ordered checks, where the first one that matches wins.
 */
package com.briletra.otherstages.access;

import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeZoneResolver {
    private BiomeZoneResolver() {
    }

    public static AccessDecision evaluate(
        PlayerAccessContext context,
        Holder<Biome> biomeHolder,
        ResourceLocation biomeId,
        AccessAction action
    ) {
        ZoneRef zone = new ZoneRef(ZoneType.BIOME, biomeId);

        // Both the global stage mode and biome locking must be on; if either is off, access is
        // always allowed.
        if (!ConfigManager.ENABLE_STAGE_MODE.get() || !ConfigManager.ENABLE_BIOME_LOCKING.get()) {
            return AccessDecision.allow(zone, action, DenialReason.STAGE_MODE_DISABLED);
        }

        // A null biomeId counts as unrestricted. Bypass is checked only after this, so an
        // unmonitored biome reports ZONE_NOT_RESTRICTED even for a player who could bypass.
        if (biomeId == null || !StageManager.isBiomeMonitored(biomeHolder, biomeId)) {
            return AccessDecision.allow(zone, action, DenialReason.ZONE_NOT_RESTRICTED);
        }

        if (BypassPolicy.canBypass(context.player(), ZoneType.BIOME, action)) {
            return AccessDecision.allow(zone, action, DenialReason.BYPASS_ALLOWED);
        }

        // The access test uses the prebuilt stage context, while the denial message below looks
        // the requirement up from the player itself.
        if (RequirementEvaluator.canAccessBiome(context.stages(), biomeHolder, biomeId)) {
            return AccessDecision.allow(zone, action, DenialReason.NONE);
        }

        return AccessDecision.deny(
            zone,
            action,
            RequirementEvaluator.getRequiredStageForBiome(context.player(), biomeHolder, biomeId)
        );
    }
}

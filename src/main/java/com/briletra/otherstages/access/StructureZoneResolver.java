/*
 * Decides structure access with the same ordered checks as the biome resolver. The difference is
 * that only the global stage-mode flag gates it, and there is no separate structure-locking
 * toggle.
 */
package com.briletra.otherstages.access;

import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureZoneResolver {
    private StructureZoneResolver() {
    }

    public static AccessDecision evaluate(
        PlayerAccessContext context,
        Holder<Structure> structureHolder,
        ResourceLocation structureId,
        AccessAction action
    ) {
        ZoneRef zone = new ZoneRef(ZoneType.STRUCTURE, structureId);

        if (!ConfigManager.ENABLE_STAGE_MODE.get()) {
            return AccessDecision.allow(zone, action, DenialReason.STAGE_MODE_DISABLED);
        }

        // A null structureId counts as unrestricted. Because this check comes before bypass,
        // unmonitored structures report ZONE_NOT_RESTRICTED.
        if (structureId == null || !StageManager.isStructureMonitored(structureHolder, structureId)) {
            return AccessDecision.allow(zone, action, DenialReason.ZONE_NOT_RESTRICTED);
        }

        if (BypassPolicy.canBypass(context.player(), ZoneType.STRUCTURE, action)) {
            return AccessDecision.allow(zone, action, DenialReason.BYPASS_ALLOWED);
        }

        if (RequirementEvaluator.canAccessStructure(context.stages(), structureHolder, structureId)) {
            return AccessDecision.allow(zone, action, DenialReason.NONE);
        }

        return AccessDecision.deny(
            zone,
            action,
            RequirementEvaluator.getRequiredStageForStructure(context.player(), structureHolder, structureId)
        );
    }
}

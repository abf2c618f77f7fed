/*
 * Turns the blocks a player's swept movement box would pass through into collision boxes wherever
 * the player may not enter that block's biome. collectCollisions checks two config flags, then
 * walks every whole block cell covered by the swept box, looks up the biome at each one and asks
 * ZoneAccessService for an ENTER decision. Each denied cell is passed to the collector as a unit
 * box tagged with a BIOME ZoneRef.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.access.AccessAction;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.access.ZoneRef;
import com.briletra.otherstages.access.ZoneType;
import com.briletra.otherstages.core.ConfigManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;

public final class BiomeBoundaryProvider implements BoundaryProvider {
    // Keeps a box top lying exactly on a block boundary from reaching into the cell above.
    private static final double EDGE_EPSILON = 1.0E-7;
    /**
     * Upper bound on cells checked in one query; a larger swept volume is skipped entirely and
     * yields no biome collisions.
     */
    private static final int MAX_VOLUME_CELLS = 32768;

    @Override
    public void collectCollisions(BoundaryQuery query, CollisionCollector collector) {
        // Both biome locking and the biome barrier must be on, matching the biome half of
        // BoundarySyncHandler.hasRelevantRestrictions.
        if (!ConfigManager.ENABLE_BIOME_LOCKING.get()
                || !ConfigManager.ENABLE_BIOME_BARRIER.get()) {
            return;
        }

        collectVolumeCollisions(query, collector);
    }

    private void collectVolumeCollisions(BoundaryQuery query, CollisionCollector collector) {
        AABB sweptBox = query.sweptBox();
        // Flooring maps each coordinate to the index of the cell containing it, so on X and Z a
        // maximum of exactly 3.0 still includes cell 3.
        int minX = (int) Math.floor(sweptBox.f_82288_);
        int maxX = (int) Math.floor(sweptBox.f_82291_);
        int minY = clampY(query.level(), (int) Math.floor(sweptBox.f_82289_));
        int maxY = clampY(query.level(), (int) Math.floor(sweptBox.f_82292_ - EDGE_EPSILON));
        int minZ = (int) Math.floor(sweptBox.f_82290_);
        int maxZ = (int) Math.floor(sweptBox.f_82293_);

        // Widened to long before multiplying so huge boxes cannot overflow int; for example 32 by
        // 32 by 32 is exactly 32768 and passes, while a 33rd layer makes 33792 and the query
        // returns early.
        long cellCount = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (cellCount > MAX_VOLUME_CELLS) {
            return;
        }

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    AABB cellBox = new AABB(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D);
                    // Unless the query sets includeCurrentIntersections, a cell is only tested
                    // when m_82381_ of the current box against it returns false.
                    if (query.includeCurrentIntersections() || !query.currentBox().m_82381_(cellBox)) {
                        addIfBlocked(query, collector, new BlockPos(x, y, z), cellBox);
                    }
                }
            }
        }
    }

    private void addIfBlocked(BoundaryQuery query, CollisionCollector collector, BlockPos pos, AABB box) {
        ServerLevel level = query.level();
        Holder<Biome> biomeHolder = level.m_204166_(pos);
        ResourceLocation biomeId = biomeHolder.m_203543_()
                .map(ResourceKey::m_135782_)
                .orElse(null);
        // A holder whose m_203543_ optional is empty gives a null id, and that cell is never
        // blocked.
        if (biomeId == null) {
            return;
        }

        var decision = ZoneAccessService.evaluateBiome(
                query.player(), biomeHolder, biomeId, AccessAction.ENTER);
        // Only a denied decision adds the cell; allowed cells add nothing.
        if (!decision.allowed()) {
            collector.add(box, new ZoneRef(ZoneType.BIOME, biomeId));
        }
    }

    private int clampY(ServerLevel level, int y) {
        // Clamps y into the range from m_141937_ to m_151558_ minus one, so the loop only visits
        // rows inside the level.
        return Math.max(level.m_141937_(), Math.min(level.m_151558_() - 1, y));
    }
}

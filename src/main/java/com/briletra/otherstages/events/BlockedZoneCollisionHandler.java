/*
 * Supplies extra collision shapes for an entity's pending movement. When level.m_5776_() is true,
 * the request goes to ClientBoundaryBridge. Otherwise only a ServerPlayer in a ServerLevel is
 * handled, and only while stage mode and blocked-zone collision are both enabled. That case gets a
 * BoundaryQuery built for BoundaryEngine, and every other case gets an empty list.
 */
package com.briletra.otherstages.events;

import com.briletra.otherstages.boundary.BoundaryEngine;
import com.briletra.otherstages.boundary.BoundaryQuery;
import com.briletra.otherstages.clientbridge.ClientBoundaryBridge;
import com.briletra.otherstages.core.ConfigManager;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Adds transient world collision shapes around restricted zones for a moving entity.
 */
public final class BlockedZoneCollisionHandler {

    /**
     * Pads the derived movement box by 1.0E-7 on every side, so a boundary lying exactly on its
     * faces is not lost to rounding.
     */
    private static final double EDGE_EPSILON = 1.0E-7;

    private BlockedZoneCollisionHandler() {
    }

    public static List<VoxelShape> getCollisionShapes(Entity entity, Vec3 movement, AABB currentBox, Level level) {
        if (level.m_5776_()) {
            return ClientBoundaryBridge.collect(entity, movement, currentBox, level);
        }

        if (!(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) {
            // Other entities, or non-server levels, get an immutable empty list and no added
            // shapes.
            return List.of();
        }

        if (!ConfigManager.ENABLE_STAGE_MODE.get() || !ConfigManager.ENABLE_BLOCKED_ZONE_COLLISION.get()) {
            return List.of();
        }

        // The query carries both the unmodified currentBox and this padded box built from
        // currentBox and movement.
        AABB movementBox = currentBox.m_82369_(movement).m_82400_(EDGE_EPSILON);
        return BoundaryEngine.collectServerCollisions(new BoundaryQuery(player, serverLevel, movement, currentBox, movementBox));
    }
}

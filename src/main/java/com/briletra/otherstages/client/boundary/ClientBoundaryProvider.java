/*
 * Supplies extra collision shapes for the local player from the cached boundary boxes.
 * collectCollisions returns nothing unless the entity is the client's f_91074_ player, the level
 * passes m_5776_, and both config flags are on. When all of these hold, it builds a box over the
 * movement, pads it by EDGE_EPSILON, and asks ClientBoundaryCache for the matching shapes in that
 * level's dimension.
 */
package com.briletra.otherstages.client.boundary;

import com.briletra.otherstages.core.ConfigManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ClientBoundaryProvider {
    private static final double EDGE_EPSILON = 1.0E-7D;

    private ClientBoundaryProvider() {
    }

    public static List<VoxelShape> collectCollisions(Entity entity, Vec3 movement, AABB currentBox, Level level) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null ||
                entity != minecraft.f_91074_ ||
                level == null ||
                !level.m_5776_()) {
            return List.of();
        }

        if (!isCollisionEnabled()) {
            return List.of();
        }

        // The current box is passed along with the swept box so the cache can leave out boxes the
        // current box already matches.
        AABB sweptBox = currentBox.m_82369_(movement).m_82400_(EDGE_EPSILON);
        return ClientBoundaryCache.collect(level.m_46472_().m_135782_(), currentBox, sweptBox);
    }

    private static boolean isCollisionEnabled() {
        try {
            return ConfigManager.ENABLE_STAGE_MODE.get() && ConfigManager.ENABLE_BLOCKED_ZONE_COLLISION.get();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }
}

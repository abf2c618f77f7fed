/*
 * Input to every boundary provider for one player move.
 */
package com.briletra.otherstages.boundary;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record BoundaryQuery(ServerPlayer player,
        ServerLevel level,
        Vec3 movement,
        AABB currentBox,
        AABB sweptBox,
        boolean includeCurrentIntersections) {
    /**
     * Shorthand that leaves includeCurrentIntersections false, so cells the current box already
     * overlaps are skipped.
     */
    public BoundaryQuery(ServerPlayer player,
            ServerLevel level,
            Vec3 movement,
            AABB currentBox,
            AABB sweptBox) {
        this(player, level, movement, currentBox, sweptBox, false);
    }
}

/*
 * Holds one replaceable static callback that other code calls through collect to get extra
 * collision shapes for an entity's movement; collect just forwards its arguments to whichever
 * handler was set last.
 */
package com.briletra.otherstages.clientbridge;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ClientBoundaryBridge {

    @FunctionalInterface
    public interface CollisionHandler {
        List<VoxelShape> collect(Entity entity, Vec3 movement, AABB currentBox, Level level);
    }

    private static CollisionHandler collisionHandler = (entity, movement, currentBox, level) -> List.of();

    private ClientBoundaryBridge() {
    }

    public static void setCollisionHandler(CollisionHandler handler) {
        // Passing null restores the empty-list default, so collect never has to check the field
        // for null.
        collisionHandler = handler != null ? handler : (entity, movement, currentBox, level) -> List.of();
    }

    public static List<VoxelShape> collect(Entity entity, Vec3 movement, AABB currentBox, Level level) {
        return collisionHandler.collect(entity, movement, currentBox, level);
    }
}

/*
 * Mixin on Entity's collide method that replaces the shape list passed as the fifth argument
 * (index 4) of collideBoundingBox. It appends the blocked-zone shapes that
 * BlockedZoneCollisionHandler returns for the same entity, movement, box and level. When there are
 * none, the original list is returned unchanged.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.events.BlockedZoneCollisionHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(Entity.class)
public class EntityCollisionMixin {

    @ModifyArg(method = "collide", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collideBoundingBox(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            index = 4)
    private List<VoxelShape> addBlockedZoneShapes(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<VoxelShape> zoneShapes = BlockedZoneCollisionHandler.getCollisionShapes(entity, movement, box, level);
        if (zoneShapes.isEmpty()) {
            return shapes;
        }
        // A new list is built instead of adding to the incoming one, which leaves the caller's
        // list unmodified.
        List<VoxelShape> combined = new ArrayList<>(shapes);
        combined.addAll(zoneShapes);
        return combined;
    }
}

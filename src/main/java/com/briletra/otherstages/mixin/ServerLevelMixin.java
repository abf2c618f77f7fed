/*
 * Refuses to add a newly spawned living, non-player entity to the server level when the player
 * nearest to it may not have that mob type spawn.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public class ServerLevelMixin {

    @Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
    private void checkEntitySpawning(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        ServerLevel level = (ServerLevel)(Object)this;

        // Players and non-living entities are never checked.
        if (entity instanceof net.minecraft.world.entity.LivingEntity && !(entity instanceof Player)) {
            // The search radius is 32.0 around the entity's own position; with no player in range,
            // the entity is added as usual.
            Player nearestPlayer = level.m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 32.0, false);
            if (nearestPlayer != null) {
                ResourceLocation mobType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                PlayerStageContext context = StageManager.createStageContext(nearestPlayer);
                if (!StageManager.canMobSpawn(context, mobType)) {
                    // Setting a return value on this cancellable injection cancels addFreshEntity,
                    // so the entity is not added and the caller receives false.
                    cir.setReturnValue(false);
                }
            }
        }
    }
}

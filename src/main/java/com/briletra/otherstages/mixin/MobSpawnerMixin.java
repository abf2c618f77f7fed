/*
 * Stops a mob spawner's server tick before it runs when the player nearest the spawner may not
 * have the spawner's current mob type spawn. Only a player within a distance of 16.0 of the
 * spawner position counts. With no such player, or no entity to check, the tick runs normally. A
 * failure during the check is logged, and the tick also goes ahead.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageContext;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BaseSpawner;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BaseSpawner.class)
public class MobSpawnerMixin {

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private void checkMobSpawning(ServerLevel level, BlockPos pos, CallbackInfo ci) {
        BaseSpawner spawner = (BaseSpawner)(Object)this;
        
        try {
            // Find nearest player within spawning range
            Player nearestPlayer = level.m_45924_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 16.0, false);
            if (nearestPlayer == null) return;
            
            // Check spawner's next mob type
            Entity displayEntity = spawner.m_253067_(level, level.m_213780_(), pos);
            
            if (displayEntity != null) {
                ResourceLocation mobType = ForgeRegistries.ENTITY_TYPES.getKey(displayEntity.m_6095_());
                PlayerStageContext context = StageManager.createStageContext(nearestPlayer);
                
                if (!StageManager.canMobSpawn(context, mobType)) {
                    // Cancelling at HEAD skips the whole serverTick for this tick, not just one
                    // spawn, and the same check repeats on every later tick.
                    ci.cancel();
                }
            }
        } catch (Exception e) {
            OtherStagesMod.LOGGER.warn("MobSpawnerMixin failed: " + e.getMessage());
        }
    }
}

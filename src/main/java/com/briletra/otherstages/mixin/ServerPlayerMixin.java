/*
 * Stores the player's stage data inside the player's save NBT under the OtherStagesData key and
 * restores it on load. Both hooks run at TAIL, after the player's own data is written or read, and
 * both must use the same key.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public class ServerPlayerMixin {
    
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void saveStageData(net.minecraft.nbt.CompoundTag nbt, CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer)(Object)this;
        PlayerStageData data = StageManager.getPlayerData(player);
        // The serialized stage data is nested as one compound under a single key, so it sits apart
        // from the player's other saved fields.
        var stagesNbt = data.serializeNBT();
        nbt.m_128365_("OtherStagesData", stagesNbt);
    }
    
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void loadStageData(net.minecraft.nbt.CompoundTag nbt, CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer)(Object)this;
        // A save without the key leaves the data from getPlayerData unchanged rather than clearing
        // it.
        if (nbt.m_128441_("OtherStagesData")) {
            var stagesNbt = nbt.m_128469_("OtherStagesData");
            PlayerStageData data = StageManager.getPlayerData(player);
            data.deserializeNBT(stagesNbt);
        }
    }
}

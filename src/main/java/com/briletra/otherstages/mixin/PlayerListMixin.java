/*
 * Before a player respawns, checks whether the player may remain in the dimension named by
 * m_8963_(). If not, it calls m_9158_ with Level.f_46428_ and a null position, then sends the
 * player a red respawn_blocked message.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.access.AccessAction;
import com.briletra.otherstages.access.ZoneAccessService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public class PlayerListMixin {
    
    @Inject(method = "respawn", at = @At("HEAD"), cancellable = true)
    private void checkDimensionAccessOnRespawn(ServerPlayer player, boolean keepEverything, CallbackInfoReturnable<ServerPlayer> cir) {
        var respawnDimension = player.m_8963_();
        // A null dimension leaves nothing to evaluate, so the respawn continues untouched.
        if (respawnDimension == null) {
            return;
        }
        var decision = ZoneAccessService.evaluateDimension(player, respawnDimension.m_135782_(), AccessAction.REMAIN);
        // The callback is never cancelled, so respawn always goes on after this and runs with the
        // player state as changed here.
        if (!decision.allowed()) {
            player.m_9158_(Level.f_46428_, null, 0.0F, false, false);
            Component message = Component.m_237115_("otherstages.respawn_blocked")
                .m_130940_(ChatFormatting.RED);
            player.m_213846_(message);
        }
    }
}

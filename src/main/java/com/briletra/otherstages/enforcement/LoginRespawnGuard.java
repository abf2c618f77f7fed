/*
 * Checks a server-side player whenever they log in, respawn or change dimension, and sends them to
 * recovery if the zone access service refuses their current point. All three handlers call one
 * shared check, each with its own RecoveryReason. When stage mode is off or the point is allowed,
 * the player's position is only offered to SafePositionTracker as a new fallback.
 */
package com.briletra.otherstages.enforcement;

import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.PlayerAccessContext;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.core.ConfigManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LoginRespawnGuard {
    private LoginRespawnGuard() {}

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            validateInsertedPlayer(player, RecoveryReason.LOGIN);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            validateInsertedPlayer(player, RecoveryReason.RESPAWN);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            validateInsertedPlayer(player, RecoveryReason.DIMENSION_CHANGE);
        }
    }

    /**
     * With stage mode off nothing is enforced, but the position is still recorded so a later
     * recovery has a recent fallback. Only a refused point reaches RecoveryService, which may
     * still decline while its cooldown runs.
     */
    private static void validateInsertedPlayer(ServerPlayer player, RecoveryReason reason) {
        if (!ConfigManager.ENABLE_STAGE_MODE.get()) {
            SafePositionTracker.updateIfSafe(player);
            return;
        }

        AccessDecision decision = ZoneAccessService.evaluatePoint(PlayerAccessContext.from(player), player.m_20182_());
        if (decision.allowed()) {
            SafePositionTracker.updateIfSafe(player);
            return;
        }

        RecoveryService.recover(player, reason);
    }
}

/*
 * Runs a server-side watchdog each tick that counts how many consecutive ticks each player spends
 * at a refused point or inside a blocked structure, and recovers them once that count reaches a
 * threshold. The counter map is keyed by player UUID. An allowed tick removes the entry and
 * refreshes the safe position. Logout removes it together with the player's entries in
 * SafePositionTracker and RecoveryService.
 */
package com.briletra.otherstages.enforcement;

import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.PlayerAccessContext;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.events.StructureAccessHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MovementGuard {

    private static final int WATCHDOG_RECOVERY_CONFIRMATION_TICKS = 20;
    /**
     * Consecutive blocked ticks per player; a missing entry means the last checked tick was
     * allowed.
     */
    private static final Map<UUID, Integer> BLOCKED_TICKS = new ConcurrentHashMap<>();

    private MovementGuard() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side passes, so each player is evaluated once per tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (!ConfigManager.ENABLE_STAGE_MODE.get()) {
            SafePositionTracker.updateIfSafe(player);
            return;
        }

        AccessDecision pointDecision = ZoneAccessService.evaluatePoint(PlayerAccessContext.from(player), player.m_20182_());
        boolean inBlockedStructure = StructureAccessHandler.isPlayerInBlockedStructure(player);
        if (pointDecision.allowed() && !inBlockedStructure) {
            BLOCKED_TICKS.remove(player.m_20148_());
            SafePositionTracker.updateIfSafe(player);
            return;
        }

        // With the watchdog disabled the counter is left untouched, so a blocked player is neither
        // counted nor recovered.
        if (!ConfigManager.ENABLE_MOVEMENT_RECOVERY_WATCHDOG.get()) {
            return;
        }

        // Only recover after the player has stayed blocked for several consecutive ticks
        int blockedTicks = BLOCKED_TICKS.merge(player.m_20148_(), 1, Integer::sum);
        if (blockedTicks < WATCHDOG_RECOVERY_CONFIRMATION_TICKS) {
            return;
        }

        // Example: merge returns 1, 2, ... 20; at 20 the counter resets to 0 and recovery runs, so
        // a player who is still blocked is retried every 20 ticks whether or not the recovery
        // succeeded.
        BLOCKED_TICKS.put(player.m_20148_(), 0);
        RecoveryService.recover(player, RecoveryReason.MOVEMENT_WATCHDOG);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        BLOCKED_TICKS.remove(playerId);
        SafePositionTracker.clear(playerId);
        RecoveryService.clear(playerId);
    }
}

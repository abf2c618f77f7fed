/*
 * Refreshes the recipe viewer for the local player a few ticks after that player appears or
 * changes, or after stages update. On each end tick it clears all state when there is no player.
 * Otherwise it counts down any pending refresh and runs it at zero if the player is the same.
 * After that it schedules a new refresh when the player's UUID differs from the one seen last.
 */
package com.briletra.otherstages.client.events;

import com.briletra.otherstages.integration.RecipeViewerManager;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientRecipeViewerHandler {
    /**
     * UUID seen on the previous tick; null means no player or a fresh start.
     */
    private static UUID lastPlayerId = null;
    private static UUID pendingRefreshPlayerId = null;
    /**
     * -1 means nothing is pending; a value of 0 or more is a countdown in ticks.
     */
    private static int pendingRefreshTicks = -1;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Player currentPlayer = Minecraft.m_91087_().f_91074_;
        if (currentPlayer == null) {
            lastPlayerId = null;
            pendingRefreshPlayerId = null;
            pendingRefreshTicks = -1;
            return;
        }

        UUID currentPlayerId = currentPlayer.m_20148_();

        // The countdown runs before change detection, so a refresh scheduled this tick is not
        // counted down until the next tick: 5 becomes 4, 3, 2, 1, 0, and it fires on the fifth
        // tick after scheduling.
        if (pendingRefreshTicks >= 0) {
            pendingRefreshTicks--;
            if (pendingRefreshTicks == 0) {
                // If another player replaced the one the refresh was scheduled for, it is dropped;
                // the new UUID schedules its own refresh below.
                if (currentPlayerId.equals(pendingRefreshPlayerId)) {
                    RecipeViewerManager.refreshForPlayer(currentPlayer);
                }
                pendingRefreshPlayerId = null;
                pendingRefreshTicks = -1;
            }
        }

        // On the first tick with a player, lastPlayerId is null, so a refresh is always scheduled.
        if (!currentPlayerId.equals(lastPlayerId)) {
            lastPlayerId = currentPlayerId;
            scheduleRefresh(currentPlayer);
        }
    }

    private static void scheduleRefresh(Player player) {
        if (player == null) {
            return;
        }
        pendingRefreshPlayerId = player.m_20148_();
        // Scheduling again restarts the countdown, so several updates within five ticks lead to a
        // single refresh.
        pendingRefreshTicks = 5;
    }

    public static void onStagesUpdated() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            scheduleRefresh(player);
        }
    }
}

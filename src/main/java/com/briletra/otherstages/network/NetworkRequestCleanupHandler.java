/*
 * Clears the request cooldowns held by RequestRateLimiter, dropping one player's entries at logout
 * and every entry when the server stops.
 */
package com.briletra.otherstages.network;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NetworkRequestCleanupHandler {
    private NetworkRequestCleanupHandler() {
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RequestRateLimiter.clear(event.getEntity().m_20148_());
    }

    /**
     * The limiter's map is static, so without this its entries would carry into the next server
     * started in the same JVM.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RequestRateLimiter.clearAll();
    }
}

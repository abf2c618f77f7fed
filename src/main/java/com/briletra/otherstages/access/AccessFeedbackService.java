/*
 * Rate-limits denial warnings, keeping a last-sent time per player, zone type, zone id and action
 * in a shared concurrent map that lives until it is cleared.
 */
package com.briletra.otherstages.access;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class AccessFeedbackService {
    private static final long COOLDOWN_MILLIS = 2000L;
    private static final Map<Key, Long> LAST_WARNING_AT = new ConcurrentHashMap<>();

    private AccessFeedbackService() {
    }

    /**
     * Returns true only for denied decisions with a zone whose key has no send in the last 2000
     * ms; for example, sends at t=0, suppresses at t=1500, sends again at t=2100. A suppressed
     * call leaves the stored time unchanged, so the window counts from the last warning actually
     * sent.
     */
    public static boolean shouldSend(ServerPlayer player, AccessDecision decision) {
        if (player == null || decision == null || decision.allowed() || decision.zone() == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        Key key = new Key(player.m_20148_(), decision.zone().type(), decision.zone().id(), decision.action());

        Long previous = LAST_WARNING_AT.get(key);
        if (previous != null && (now - previous) < COOLDOWN_MILLIS) {
            return false;
        }

        LAST_WARNING_AT.put(key, now);
        return true;
    }

    /**
     * Removes every entry for the player across all zones and actions.
     */
    public static void clearPlayer(UUID playerId) {
        LAST_WARNING_AT.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    public static void clearAll() {
        LAST_WARNING_AT.clear();
    }

    private record Key(UUID playerId, ZoneType zoneType, ResourceLocation zoneId, AccessAction action) {
    }
}

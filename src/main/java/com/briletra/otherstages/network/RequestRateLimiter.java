/*
 * Throttles repeated client requests separately for each player and request type by keeping the
 * tick of the last accepted request.
 */
package com.briletra.otherstages.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RequestRateLimiter {
    public static final long COOLDOWN_TICKS = 20L;

    private static final Map<RequestKey, Long> LAST_ACCEPTED_TICK = new ConcurrentHashMap<>();

    private RequestRateLimiter() {
    }

    /**
     * A null player id or type is refused. Only accepted calls update the stored tick, so a
     * rejected call does not extend the wait: with a request accepted at tick 100, a call at tick
     * 119 gives 19, which is below 20, and is refused, while a call at tick 120 is accepted.
     */
    public static boolean allow(UUID playerId, RequestType requestType, long currentTick) {
        if (playerId == null || requestType == null) {
            return false;
        }

        RequestKey key = new RequestKey(playerId, requestType);
        Long previousTick = LAST_ACCEPTED_TICK.get(key);
        if (previousTick != null && currentTick - previousTick < COOLDOWN_TICKS) {
            return false;
        }

        LAST_ACCEPTED_TICK.put(key, currentTick);
        return true;
    }

    public static void clear(UUID playerId) {
        if (playerId == null) {
            return;
        }
        LAST_ACCEPTED_TICK.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    public static void clearAll() {
        LAST_ACCEPTED_TICK.clear();
    }

    private record RequestKey(UUID playerId, RequestType requestType) {
    }

    public enum RequestType {
        STAGE_PROGRESS,
        BOUNDARY_RESYNC
    }
}

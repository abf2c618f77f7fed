/*
 * Caches per-player boolean "blocked" results under an item key so that repeated checks can skip
 * recomputation. getItemResult returns null on a miss, and callers store fresh results with
 * cacheItemResult. Entries expire five minutes after they are stored. Expiry happens lazily on
 * read, and also in a sweep that runs at most once a minute from reads, writes and stats calls.
 * The total across all players is capped by the configured size, evicting the oldest entries
 * first.
 */
package com.briletra.otherstages.cache;

import com.briletra.otherstages.core.ConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class StageCache {
    private static final int DEFAULT_CACHE_SIZE = 1000;
    /**
     * 300,000 ms. An entry stored at t=0 is still a hit at t=300,000 and expires at t=300,001,
     * because the test is strictly greater.
     */
    private static final long CACHE_DURATION  = 5 * 60 * 1000;
    private static final long CLEANUP_INTERVAL = 60 * 1000;

    /**
     * Outer map is keyed by player and inner by getItemKey strings. Both are concurrent maps, and
     * empty inner maps are removed so trackedPlayers only counts players that still hold entries.
     */
    private final Map<UUID, Map<String, CacheEntry>> itemCache = new ConcurrentHashMap<>();
    private final AtomicLong hitCount    = new AtomicLong();
    private final AtomicLong missCount   = new AtomicLong();
    private final AtomicLong invalidationCount = new AtomicLong();
    /**
     * Volatile so the unlocked check in cleanupIfNeeded sees a time written under the lock by
     * another thread.
     */
    private volatile long lastCleanupTime = System.currentTimeMillis();

    private record CacheLocation(UUID playerId, String key, CacheEntry entry) {}

    private static class CacheEntry {
        private final boolean blocked;
        private final long timestamp;

        private CacheEntry(boolean blocked, long timestamp) {
            this.blocked = blocked;
            this.timestamp = timestamp;
        }
    }

    /**
     * Key is the item's registry id, a colon, then the hash of m_41783_(), or "0" when m_41782_()
     * is false. playerId takes no part, so one key serves every player and scoping comes from the
     * outer map.
     */
    public String getItemKey(UUID playerId, ItemStack stack) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String nbtHash = stack.m_41782_()
                ? String.valueOf(stack.m_41783_().hashCode())
                : "0";
        return itemId + ":" + nbtHash;
    }

    /**
     * Null, not false, signals no usable entry, so the caller must compute the result itself and
     * may then store it.
     */
    public Boolean getItemResult(UUID playerId, String key) {
        cleanupIfNeeded();
        Map<String, CacheEntry> playerCache = itemCache.get(playerId);
        if (playerCache == null) {
            missCount.incrementAndGet();
            return null;
        }

        CacheEntry entry = playerCache.get(key);
        if (entry == null) {
            missCount.incrementAndGet();
            return null;
        }

        long now = System.currentTimeMillis();
        // Expired entries are dropped on read instead of waiting for the sweep. remove(playerId,
        // playerCache) only removes the player's map if it is still this exact map, so a map
        // another thread just replaced survives.
        if (now - entry.timestamp > CACHE_DURATION) {
            playerCache.remove(key);
            if (playerCache.isEmpty()) {
                itemCache.remove(playerId, playerCache);
            }
            missCount.incrementAndGet();
            return null;
        }

        hitCount.incrementAndGet();
        return entry.blocked;
    }

    /**
     * Overwrites any entry for the same key with a new timestamp, restarting its five-minute life,
     * then trims so the cap holds right after the insert.
     */
    public void cacheItemResult(UUID playerId, String key, boolean blocked) {
        cleanupIfNeeded();
        itemCache.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                .put(key, new CacheEntry(blocked, System.currentTimeMillis()));
        trimToConfiguredSize();
    }

    public void invalidatePlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }

        invalidationCount.incrementAndGet();
        itemCache.remove(playerId);
    }

    /**
     * Hits and misses reset, but the invalidation counter is incremented instead. The sweep timer
     * restarts, so the next sweep is at least a minute away.
     */
    public void invalidateAll() {
        itemCache.clear();
        hitCount.set(0);
        missCount.set(0);
        invalidationCount.incrementAndGet();
        lastCleanupTime = System.currentTimeMillis();
    }

    public CacheStats getStats() {
        cleanupIfNeeded();
        int itemEntries = 0;

        for (Map<String, CacheEntry> playerCache : itemCache.values()) {
            itemEntries += playerCache.size();
        }

        return new CacheStats(
                itemEntries,
                itemCache.size(),
                hitCount.get(),
                missCount.get(),
                invalidationCount.get(),
                getHitRate()
        );
    }

    public int getCacheSize() {
        return getStats().itemEntries();
    }

    /**
     * 0.0 before any lookup; for example, 3 hits and 1 miss give 3 / 4 = 0.75.
     */
    public double getHitRate() {
        long hits  = hitCount.get();
        long misses = missCount.get();
        long totalLookups = hits + misses;
        if (totalLookups == 0) {
            return 0.0;
        }

        return (double) hits / totalLookups;
    }

    private void cleanupIfNeeded() {
        long now = System.currentTimeMillis();
        if (now - lastCleanupTime < CLEANUP_INTERVAL) {
            return;
        }

        // The unlocked test above keeps the common path cheap. The re-check under the lock makes a
        // thread that waited return once another thread has already swept.
        synchronized (this) {
            now = System.currentTimeMillis();
            if (now - lastCleanupTime < CLEANUP_INTERVAL) {
                return;
            }

            cleanupExpiredEntries(now);
            trimToConfiguredSize();
            lastCleanupTime = now;
        }
    }

    private void cleanupExpiredEntries(long currentTime) {
        itemCache.entrySet().removeIf(entry -> {
            Map<String, CacheEntry> playerCache = entry.getValue();
            playerCache.entrySet().removeIf(cacheEntry ->
                    currentTime - cacheEntry.getValue().timestamp > CACHE_DURATION);
            return playerCache.isEmpty();
        });
    }

    /**
     * Evicts the oldest entries across all players until the total is back at the cap. With a cap
     * of 1000 and 1003 entries, the three smallest timestamps go, whichever players own them.
     */
    private void trimToConfiguredSize() {
        int maxEntries  = getConfiguredCacheSize();
        int currentSize = getTotalEntryCount();
        if (currentSize <= maxEntries) {
            return;
        }

        int entriesToRemove = currentSize - maxEntries;
        List<CacheLocation> entries = new ArrayList<>();

        for (var playerEntry : itemCache.entrySet()) {
            UUID playerId = playerEntry.getKey();
            for (var cacheEntry : playerEntry.getValue().entrySet()) {
                entries.add(new CacheLocation(playerId, cacheEntry.getKey(), cacheEntry.getValue()));
            }
        }

        entries.sort(Comparator.comparingLong(location -> location.entry.timestamp));

        for (int i = 0; i < entriesToRemove && i < entries.size(); i++) {
            CacheLocation location = entries.get(i);
            Map<String, CacheEntry> playerCache = itemCache.get(location.playerId);
            if (playerCache != null) {
                playerCache.remove(location.key);
                if (playerCache.isEmpty()) {
                    itemCache.remove(location.playerId, playerCache);
                }
            }
        }
    }

    private int getTotalEntryCount() {
        int total = 0;
        for (Map<String, CacheEntry> playerCache : itemCache.values()) {
            total += playerCache.size();
        }
        return total;
    }

    /**
     * Any exception while reading the config value falls back to 1000 entries.
     */
    private int getConfiguredCacheSize() {
        try {
            return ConfigManager.CACHE_SIZE.get();
        } catch (Exception ignored) {
            return DEFAULT_CACHE_SIZE;
        }
    }

    // -------------------------------------------------------------------------
    // Stats record
    // -------------------------------------------------------------------------

    public record CacheStats(
            int  itemEntries,
            int  trackedPlayers,
            long hits,
            long misses,
            long invalidations,
            double hitRate
    ) {}
}

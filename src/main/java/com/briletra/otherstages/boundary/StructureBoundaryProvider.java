/*
 * Supplies structure boundary boxes to collision queries from a static cache of per-player windows
 * aligned to a 16-block grid. A query's swept box is widened to whole grid cells, and the cache
 * key combines the player, the dimension, the player's state version and those cell bounds. On a
 * miss, StructureAccessHandler is asked for the blocked boundaries in the whole cell-aligned box,
 * and the result is stored. The cache is emptied when StageManager's snapshot revision changes or
 * it holds 256 windows. Cached boxes are then filtered against the exact query.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.events.StructureAccessHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class StructureBoundaryProvider implements BoundaryProvider {
    private static final int WINDOW_SIZE = 16;
    private static final int MAX_CACHED_WINDOWS = 256;
    private static final Map<WindowKey, List<BoundaryContact>> WINDOWS = new ConcurrentHashMap<>();
    private static final AtomicLong HITS = new AtomicLong();
    private static final AtomicLong MISSES = new AtomicLong();
    private static final AtomicLong REBUILDS = new AtomicLong();
    private static volatile long cachedRevision = Long.MIN_VALUE;

    @Override
    public void collectCollisions(BoundaryQuery query, CollisionCollector collector) {
        // Nothing is collected unless stage mode and the structure barrier are both enabled and at
        // least one structure restriction exists.
        if (!ConfigManager.ENABLE_STAGE_MODE.get()
                || !ConfigManager.ENABLE_STRUCTURE_BARRIER.get()
                || !StageManager.hasStructureRestrictions()) {
            return;
        }

        AABB sweptBox = query.sweptBox();
        for (BoundaryContact contact : boundariesFor(query, sweptBox)) {
            AABB box = contact.box();
            // A cached list covers the whole aligned window, so each box is tested again against
            // the exact swept box. Boxes already overlapping the current box are passed on only
            // when the query asks for current intersections.
            if (sweptBox.m_82381_(box) && (query.includeCurrentIntersections() || !query.currentBox().m_82381_(box))) {
                collector.add(box, contact.zone());
            }
        }
    }

    private static List<BoundaryContact> boundariesFor(BoundaryQuery query, AABB sweptBox) {
        long revision = StageManager.getSnapshotRevision();
        // The initial Long.MIN_VALUE forces a rebuild on the first call. Reaching the size cap
        // empties every window rather than evicting a single one.
        if (revision != cachedRevision || WINDOWS.size() >= MAX_CACHED_WINDOWS) {
            WINDOWS.clear();
            cachedRevision = revision;
            REBUILDS.incrementAndGet();
        }

        // Including the player's state version in the key means a change to the player's data
        // produces new keys instead of reusing old lists, even while the revision stays the same.
        WindowKey key = new WindowKey(
                query.player().m_20148_(),
                query.level().m_46472_().m_135782_(),
                StageManager.getPlayerData(query.player()).getStateVersion(),
                window(sweptBox.f_82288_), window(sweptBox.f_82289_), window(sweptBox.f_82290_),
                window(sweptBox.f_82291_), window(sweptBox.f_82292_), window(sweptBox.f_82293_));
        List<BoundaryContact> cached = WINDOWS.get(key);
        if (cached != null) {
            HITS.incrementAndGet();
            return cached;
        }

        MISSES.incrementAndGet();
        // Cell bounds are turned back into block coordinates, ending at the far edge of the
        // maximum cell: cells -1..0 give -16 to 32.
        AABB windowBox = new AABB(
                key.minX() * (double) WINDOW_SIZE, key.minY() * (double) WINDOW_SIZE, key.minZ() * (double) WINDOW_SIZE,
                (key.maxX() + 1) * (double) WINDOW_SIZE, (key.maxY() + 1) * (double) WINDOW_SIZE, (key.maxZ() + 1) * (double) WINDOW_SIZE);
        List<BoundaryContact> boundaries = StructureAccessHandler.collectBlockedStructureBoundaries(query.player(), windowBox);
        WINDOWS.put(key, boundaries);
        return boundaries;
    }

    /**
     * floorDiv rounds toward negative infinity, so -1.5 floors to -2 and lands in cell -1, while
     * 15.9 lands in cell 0 and 16 in cell 1.
     */
    private static int window(double coordinate) {
        return Math.floorDiv((int) Math.floor(coordinate), WINDOW_SIZE);
    }

    /**
     * Empties the cache and zeroes every counter; resetting the revision makes the next lookup
     * count as a rebuild.
     */
    public static void clearCache() {
        WINDOWS.clear();
        HITS.set(0L);
        MISSES.set(0L);
        REBUILDS.set(0L);
        cachedRevision = Long.MIN_VALUE;
    }

    /**
     * Sums the boundaries across all cached windows and, as chunks, each window's X-by-Z cell
     * footprint, leaving out the Y extent. For example, cells 0..1 by 0..2 add 6.
     */
    public static Stats stats() {
        long boundaries = 0L;
        long chunks = 0L;
        for (Map.Entry<WindowKey, List<BoundaryContact>> entry : WINDOWS.entrySet()) {
            WindowKey key = entry.getKey();
            boundaries += entry.getValue().size();
            chunks += (long) (key.maxX() - key.minX() + 1) * (key.maxZ() - key.minZ() + 1);
        }
        return new Stats(HITS.get(), MISSES.get(), REBUILDS.get(), WINDOWS.size(), boundaries, chunks);
    }

    private record WindowKey(UUID playerId, ResourceLocation dimension, long stateVersion,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    public record Stats(long hits, long misses, long rebuilds, long cachedWindows, long indexedBoundaries, long indexedChunks) {
    }
}

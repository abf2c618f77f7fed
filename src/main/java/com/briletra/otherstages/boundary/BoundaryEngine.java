/*
 * Static entry point that runs the server boundary providers against one query, biome first and
 * then structure, feeding every result into a shared collector. One overload builds a list of
 * VoxelShapes and records timing in BoundaryMetrics; the other fills a caller-supplied collector
 * and records nothing.
 */
package com.briletra.otherstages.boundary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.shapes.VoxelShape;

public final class BoundaryEngine {
    private static final BoundaryProvider BIOME_PROVIDER = new BiomeBoundaryProvider();
    private static final BoundaryProvider STRUCTURE_PROVIDER = new StructureBoundaryProvider();
    /**
     * Order here fixes the order shapes reach the collector: biome before structure.
     */
    private static final List<BoundaryProvider> SERVER_PROVIDERS = List.of(BIOME_PROVIDER, STRUCTURE_PROVIDER);

    private BoundaryEngine() {
    }

    /**
     * Only this overload is timed, and the time covers both providers plus list building.
     */
    public static List<VoxelShape> collectServerCollisions(BoundaryQuery query) {
        long start = System.nanoTime();
        List<VoxelShape> shapes = new ArrayList<>();
        ListCollisionCollector collector = new ListCollisionCollector(shapes);
        BoundaryEngine.collectServerCollisions(query, collector);
        BoundaryMetrics.recordQuery(System.nanoTime() - start, shapes.size());
        return shapes;
    }

    public static void collectServerCollisions(BoundaryQuery query, CollisionCollector collector) {
        for (BoundaryProvider provider : SERVER_PROVIDERS) {
            provider.collectCollisions(query, collector);
        }
    }

    /**
     * Runs the structure provider alone, skipping biome checks.
     */
    public static void collectStructureServerCollisions(BoundaryQuery query, CollisionCollector collector) {
        STRUCTURE_PROVIDER.collectCollisions(query, collector);
    }

    /**
     * Only the structure provider keeps a cache, so only it is cleared.
     */
    public static void clearCaches() {
        StructureBoundaryProvider.clearCache();
    }
}

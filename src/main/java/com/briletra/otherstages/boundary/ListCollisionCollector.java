/*
 * Collector that turns every reported box into a voxel shape, appends it to a list supplied by the
 * caller, and records one shape per call against the box's zone in BoundaryMetrics.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.access.ZoneRef;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ListCollisionCollector implements CollisionCollector {
    private final List<VoxelShape> shapes;

    /**
     * The list is held by reference, so the caller reads the collected shapes straight from the
     * list it passed in.
     */
    public ListCollisionCollector(List<VoxelShape> shapes) {
        this.shapes = shapes;
    }

    @Override
    public void add(AABB box, ZoneRef zone) {
        shapes.add(Shapes.m_83064_(box));
        BoundaryMetrics.recordShape(zone);
    }
}

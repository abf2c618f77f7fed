// Stand-in for Minecraft's voxel shape: a single box.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    public final AABB box;

    public VoxelShape(AABB box) { this.box = box; }

    @Override public String toString() { return "VoxelShape" + box; }
}

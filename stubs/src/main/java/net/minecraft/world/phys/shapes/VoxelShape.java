// Stand-in for Minecraft's voxel shape.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}

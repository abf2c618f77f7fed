// Stand-in for Minecraft's shape helpers.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class Shapes {
    public static VoxelShape m_83064_(AABB box) { return new VoxelShape(box); }
}

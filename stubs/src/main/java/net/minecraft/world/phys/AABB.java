// Stand-in for Minecraft's axis-aligned box.
package net.minecraft.world.phys;

public class AABB {
}

// Stand-in for Minecraft's shape helpers.
package net.minecraft.world.phys.shapes;

public class Shapes {
}

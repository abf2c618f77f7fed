// Stand-in for Minecraft's structure bounding box.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}

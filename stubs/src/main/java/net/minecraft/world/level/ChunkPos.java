// Stand-in for Minecraft's chunk position.
package net.minecraft.world.level;

public class ChunkPos {
}

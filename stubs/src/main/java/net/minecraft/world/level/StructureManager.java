// Stand-in for Minecraft's structure manager.
package net.minecraft.world.level;

public class StructureManager {
}

// Stand-in for Minecraft's structure start.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}

// Stand-in for Minecraft's structure piece.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}

// Stand-in for Minecraft's SNBT parser.
package net.minecraft.nbt;

public class TagParser {
}

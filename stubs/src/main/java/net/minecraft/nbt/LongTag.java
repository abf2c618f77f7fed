// Stand-in for Minecraft's NBT long tag.
package net.minecraft.nbt;

public class LongTag implements Tag {
}

// Stand-in for Minecraft's NBT int tag.
package net.minecraft.nbt;

public class IntTag implements Tag {
}

// Stand-in for Minecraft's NBT list tag.
package net.minecraft.nbt;

public class ListTag implements Tag {
}

// Stand-in for Minecraft's NBT double tag.
package net.minecraft.nbt;

public class DoubleTag implements Tag {
}

// Stand-in for Minecraft's NBT float tag.
package net.minecraft.nbt;

public class FloatTag implements Tag {
}

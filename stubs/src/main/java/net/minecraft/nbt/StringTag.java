// Stand-in for Minecraft's NBT string tag.
package net.minecraft.nbt;

public class StringTag implements Tag {
}

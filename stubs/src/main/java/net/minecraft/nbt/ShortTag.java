// Stand-in for Minecraft's NBT short tag.
package net.minecraft.nbt;

public class ShortTag implements Tag {
}

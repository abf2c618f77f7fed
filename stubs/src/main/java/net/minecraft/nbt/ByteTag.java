// Stand-in for Minecraft's NBT byte tag.
package net.minecraft.nbt;

public class ByteTag implements Tag {
}

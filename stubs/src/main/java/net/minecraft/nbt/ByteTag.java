// Stand-in for Minecraft's NBT byte tag.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    public ByteTag(byte value) { super(value, 1, "b"); }
}

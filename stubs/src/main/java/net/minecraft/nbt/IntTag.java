// Stand-in for Minecraft's NBT int tag.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    public IntTag(int value) { super(value, 3, ""); }
}

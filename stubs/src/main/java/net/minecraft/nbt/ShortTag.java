// Stand-in for Minecraft's NBT short tag.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    public ShortTag(short value) { super(value, 2, "s"); }
}

// Stand-in for Minecraft's NBT double tag.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    public DoubleTag(double value) { super(value, 6, "d"); }
}

// Stand-in for Minecraft's NBT float tag.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    public FloatTag(float value) { super(value, 5, "f"); }
}

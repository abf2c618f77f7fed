// Stand-in for Minecraft's NBT long tag.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    public LongTag(long value) { super(value, 4, "L"); }
}

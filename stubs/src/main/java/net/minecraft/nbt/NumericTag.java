// Stand-in for Minecraft's numeric NBT tag (immutable number with its SNBT suffix).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    final Number value;
    private final byte id;
    private final String suffix;

    NumericTag(Number value, int id, String suffix) {
        this.value = value;
        this.id = (byte) id;
        this.suffix = suffix;
    }

    public byte m_7060_() { return id; }
    /**
     * Gives the bare number here; Minecraft's tags give SNBT with the type suffix, like this
     * stub's toString.
     */
    public String m_7916_() { return value.toString(); }
    public Tag m_6426_() { return this; }
    public byte m_7063_() { return value.byteValue(); }
    public short m_7053_() { return value.shortValue(); }
    public int m_7047_() { return value.intValue(); }
    public long m_7046_() { return value.longValue(); }
    public float m_7057_() { return value.floatValue(); }
    public double m_7061_() { return value.doubleValue(); }

    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && value.equals(((NumericTag) o).value); }
    public int hashCode() { return value.hashCode() * 31 + id; }
    public String toString() { return value + suffix; }
}

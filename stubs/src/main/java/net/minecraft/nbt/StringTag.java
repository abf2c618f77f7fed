// Stand-in for Minecraft's NBT string tag.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag m_129297_(String value) { return new StringTag(value); }

    public byte m_7060_() { return 8; }
    public String m_7916_() { return value; }
    public Tag m_6426_() { return this; }

    public boolean equals(Object o) { return o instanceof StringTag s && value.equals(s.value); }
    public int hashCode() { return value.hashCode(); }
    public String toString() { return quote(value); }

    /**
     * Always uses double quotes, unlike Minecraft, which may pick single quotes.
     */
    static String quote(String s) { return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}

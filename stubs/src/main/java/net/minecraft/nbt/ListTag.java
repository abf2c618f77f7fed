// Stand-in for Minecraft's NBT list tag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Mixed element types are accepted here, unlike Minecraft's list.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    public byte m_7060_() { return 9; }
    public String m_7916_() { return toString(); }

    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : this) copy.add(t.m_6426_());
        return copy;
    }

    byte elementType() { return isEmpty() ? 0 : get(0).m_7060_(); }

    public String toString() { return stream().map(Object::toString).collect(Collectors.joining(",", "[", "]")); }
}

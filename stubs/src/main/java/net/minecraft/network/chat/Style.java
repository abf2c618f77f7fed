// Stand-in for Minecraft's chat style.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class Style {
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final ChatFormatting color;
    private final Set<ChatFormatting> formats;

    private Style(ChatFormatting color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public Style apply(ChatFormatting f) {
        Set<ChatFormatting> set = EnumSet.noneOf(ChatFormatting.class);
        set.addAll(formats);
        if (f.isFormat()) set.add(f);
        return new Style(f.isFormat() ? color : f, set);
    }

    public ChatFormatting getColor() { return color; }
    public boolean has(ChatFormatting format) { return formats.contains(format); }
    public String toString() { return "Style{color=" + color + ", formats=" + formats + "}"; }
}

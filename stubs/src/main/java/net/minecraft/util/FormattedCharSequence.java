// Stand-in for Minecraft's formatted character sequence.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String getString();

    static FormattedCharSequence m_13714_(String text, Style style) {
        return () -> text;
    }
}

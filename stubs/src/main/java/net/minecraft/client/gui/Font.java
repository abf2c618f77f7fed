// Stand-in for Minecraft's font: every character is 6 pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) {
        return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH)));
    }

    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        String line = "";
        // Wrapping works on the flattened string and each line gets the empty style, so component
        // formatting is lost, while Minecraft's wrapping keeps each part's style.
        for (String word : text.getString().split(" ")) {
            while (word.length() > maxChars) {
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
                    line = "";
                }
                lines.add(FormattedCharSequence.m_13714_(word.substring(0, maxChars), Style.f_131099_));
                word = word.substring(maxChars);
            }
            if (line.isEmpty()) {
                line = word;
            } else if (line.length() + 1 + word.length() <= maxChars) {
                line = line + " " + word;
            } else {
                lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
                line = word;
            }
        }
        lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        return lines;
    }
}

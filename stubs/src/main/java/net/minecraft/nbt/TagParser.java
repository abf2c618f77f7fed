// Stand-in for Minecraft's SNBT parser.
package net.minecraft.nbt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?([bBsSlLfFdD]?)");
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    /**
     * Errors are IllegalArgumentException here, where Minecraft's parser throws
     * CommandSyntaxException.
     */
    public static CompoundTag m_129359_(String text) {
        TagParser p = new TagParser(text);
        Tag tag = p.value();
        p.skip();
        if (!(tag instanceof CompoundTag c) || p.i < text.length()) throw p.error("Expected one compound");
        return c;
    }

    private IllegalArgumentException error(String message) { return new IllegalArgumentException(message + " at position " + i + ": " + s); }

    private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private boolean eat(char c) {
        skip();
        if (i < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void expect(char c) { if (!eat(c)) throw error("Expected '" + c + "'"); }

    private Tag value() {
        if (eat('{')) {
            CompoundTag c = new CompoundTag();
            if (eat('}')) return c;
            do {
                String key = text();
                expect(':');
                c.m_128365_(key, value());
            } while (eat(','));
            expect('}');
            return c;
        }
        if (eat('[')) {
            ListTag list = new ListTag();
            // Typed arrays such as [I;...] become a ListTag of converted numbers, unlike
            // Minecraft, which builds a ByteArrayTag, IntArrayTag or LongArrayTag.
            char array = i + 1 < s.length() && s.charAt(i + 1) == ';' ? s.charAt(i) : 0;
            if (array != 0) i += 2;
            if (eat(']')) return list;
            do {
                Tag t = value();
                if (array != 0 && t instanceof NumericTag n) {
                    t = array == 'B' ? new ByteTag(n.m_7063_()) : array == 'L' ? new LongTag(n.m_7046_()) : new IntTag(n.m_7047_());
                }
                list.add(t);
            } while (eat(','));
            expect(']');
            return list;
        }
        skip();
        boolean quoted = i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'');
        String w = text();
        return quoted ? StringTag.m_129297_(w) : scalar(w);
    }

    private String text() {
        skip();
        if (i >= s.length()) throw error("Unexpected end");
        char q = s.charAt(i);
        if (q != '"' && q != '\'') {
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "._+-".indexOf(s.charAt(i)) >= 0)) i++;
            if (start == i) throw error("Expected a value");
            return s.substring(start, i);
        }
        StringBuilder b = new StringBuilder();
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == q) { i++; return b.toString(); }
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'u' && i + 4 < s.length()) { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                else if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
            }
            b.append(c);
        }
        throw error("Unterminated string");
    }

    private static Tag scalar(String w) {
        if (w.equals("true") || w.equals("false")) return new ByteTag((byte) (w.equals("true") ? 1 : 0));
        Matcher m = NUMBER.matcher(w);
        if (!m.matches()) return StringTag.m_129297_(w);
        String n = w.substring(0, m.start(3));
        try {
            switch (m.group(3).toLowerCase()) {
                case "b": return new ByteTag(Byte.parseByte(n));
                case "s": return new ShortTag(Short.parseShort(n));
                case "l": return new LongTag(Long.parseLong(n));
                case "f": return new FloatTag(Float.parseFloat(n));
                case "d": return new DoubleTag(Double.parseDouble(n));
                default: return n.contains(".") || n.contains("e") || n.contains("E") ? new DoubleTag(Double.parseDouble(n)) : new IntTag(Integer.parseInt(n));
            }
        } catch (NumberFormatException e) {
            return StringTag.m_129297_(w);
        }
    }
}

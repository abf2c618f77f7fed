// Stand-in for Minecraft's formatted character sequence.
package net.minecraft.util;

public interface FormattedCharSequence {
}

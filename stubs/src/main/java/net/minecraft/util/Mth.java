// Stand-in for Minecraft's math helpers.
package net.minecraft.util;

public class Mth {
}

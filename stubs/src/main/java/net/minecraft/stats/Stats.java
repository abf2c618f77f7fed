// Stand-in for Minecraft's statistics.
package net.minecraft.stats;

public class Stats {
}

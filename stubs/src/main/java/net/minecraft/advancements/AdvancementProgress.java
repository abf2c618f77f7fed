// Stand-in for Minecraft's advancement progress.
package net.minecraft.advancements;

public class AdvancementProgress {
}

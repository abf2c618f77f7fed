// Stand-in for Minecraft's game rules.
package net.minecraft.world.level;

public class GameRules {
}

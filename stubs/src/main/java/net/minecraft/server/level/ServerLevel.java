// Stand-in for Minecraft's server level.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level {
}

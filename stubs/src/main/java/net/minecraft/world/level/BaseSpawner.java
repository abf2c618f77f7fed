// Stand-in for Minecraft's mob spawner logic.
package net.minecraft.world.level;

public class BaseSpawner {
}

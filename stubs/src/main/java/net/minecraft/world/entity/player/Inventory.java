// Stand-in for Minecraft's player inventory.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
}

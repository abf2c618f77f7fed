// Stand-in for Minecraft's menu slot.
package net.minecraft.world.inventory;

public class Slot {
}

// Stand-in for Minecraft's menu data slot.
package net.minecraft.world.inventory;

public class DataSlot {
}

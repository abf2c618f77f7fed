// Stand-in for Minecraft's item stack.
package net.minecraft.world.item;

public class ItemStack {
}

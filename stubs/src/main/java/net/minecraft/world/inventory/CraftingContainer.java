// Stand-in for Minecraft's crafting container.
package net.minecraft.world.inventory;

public interface CraftingContainer extends net.minecraft.world.Container {
}

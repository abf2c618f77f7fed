// Stand-in for Minecraft's stonecutter recipe.
package net.minecraft.world.item.crafting;

public class StonecutterRecipe {
}

// Stand-in for Minecraft's recipe type.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe> {
    /**
     * Unregistered, unlike Minecraft's types.
     */
    RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>() {};
    RecipeType<StonecutterRecipe> f_44112_ = new RecipeType<>() {};
    RecipeType<SmithingRecipe> f_44113_ = new RecipeType<>() {};
}

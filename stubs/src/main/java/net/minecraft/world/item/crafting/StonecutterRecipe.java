// Stand-in for Minecraft's stonecutter recipe.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class StonecutterRecipe extends Recipe {
    public StonecutterRecipe(ResourceLocation id, List<Item> ingredients, ItemStack result) { super(id, ingredients, result); }

    public RecipeType<?> getType() { return RecipeType.f_44112_; }
}

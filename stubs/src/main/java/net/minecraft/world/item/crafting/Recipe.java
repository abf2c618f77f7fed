// Stand-in for Minecraft's recipe: an id, its ingredients (any order, one item each) and a result.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class Recipe {
    private final ResourceLocation id;
    private final List<Item> ingredients;
    private final ItemStack result;

    protected Recipe(ResourceLocation id, List<Item> ingredients, ItemStack result) {
        this.id = id;
        this.ingredients = ingredients;
        this.result = result;
    }

    public abstract RecipeType<?> getType();

    public ResourceLocation m_6423_() { return id; }
    public ItemStack getResultItem() { return result; }

    /**
     * Each non-empty stack uses one listed item, ignoring counts, and none may remain; Minecraft
     * tests ingredients, not exact items.
     */
    public boolean matches(Container container) {
        List<Item> left = new ArrayList<>(ingredients);
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_() && !left.remove(stack.m_41720_())) return false;
        }
        return left.isEmpty();
    }

    public String toString() { return String.valueOf(id); }
}

// Stand-in for Minecraft's recipe manager: one settable list of recipes shared by every level and menu.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecipeManager {
    /**
     * A fixed list of five recipes shared by every instance, while Minecraft's manager loads
     * recipes from data packs.
     */
    public static final List<Recipe> RECIPES = new ArrayList<>(List.of(
        new CraftingRecipe(id("oak_planks"), List.of(Items.OAK_LOG), new ItemStack(Items.OAK_PLANKS, 4)),
        new CraftingRecipe(id("stick"), List.of(Items.OAK_PLANKS, Items.OAK_PLANKS), new ItemStack(Items.STICK, 4)),
        new CraftingRecipe(id("crafting_table"), List.of(Items.OAK_PLANKS, Items.OAK_PLANKS, Items.OAK_PLANKS, Items.OAK_PLANKS), new ItemStack(Items.CRAFTING_TABLE)),
        new StonecutterRecipe(id("stone_bricks_from_stone_stonecutting"), List.of(Items.STONE), new ItemStack(Items.STONE_BRICKS)),
        new SmithingRecipe(id("netherite_sword_smithing"), List.of(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE, Items.DIAMOND_SWORD, Items.NETHERITE_INGOT), new ItemStack(Items.NETHERITE_SWORD))));

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("minecraft", path); }

    public <T extends Recipe> Optional<T> m_44015_(RecipeType<T> type, Container container, Level level) {
        return m_44056_(type, container, level).stream().findFirst();
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe> List<T> m_44056_(RecipeType<T> type, Container container, Level level) {
        // Keeps list order, while Minecraft sorts the matches by result name.
        List<T> found = new ArrayList<>();
        for (Recipe r : RECIPES) if (r.getType() == type && r.matches(container)) found.add((T) r);
        return found;
    }
}

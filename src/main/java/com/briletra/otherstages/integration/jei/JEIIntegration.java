/*
 * Hides stage-blocked items from JEI's ingredient list and restores them when the blocking
 * changes. JEI calls onRuntimeAvailable, which stores the runtime, registers this object with
 * RecipeViewerManager under "jei" and runs a first update. Later updates come from recipe-sync
 * events on the client and from the manager's refresh calls. Every update first re-adds everything
 * in hiddenItems and then refills that list, either from a set of item IDs or by asking
 * StageManager about each JEI ingredient for the current player, and removes the new list from
 * JEI. hiddenItems is the shared record of what this class has taken out.
 */
package com.briletra.otherstages.integration.jei;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.integration.RecipeViewerIntegration;
import com.briletra.otherstages.integration.RecipeViewerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

@JeiPlugin
public class JEIIntegration implements IModPlugin, RecipeViewerIntegration {

    /**
     * Holds the stacks this class last removed from JEI, so the next update can add exactly those
     * back before it hides a new set.
     */
    private final List<ItemStack> hiddenItems = new ArrayList<>();
    /**
     * Null until JEI calls onRuntimeAvailable; every update path returns early while it is null.
     */
    private IJeiRuntime jeiRuntime;

    public JEIIntegration() {
        if (EffectiveSide.get().isClient()) {
            // Registered only on the client side; LOW priority lets normal-priority listeners of
            // the same event run first, and false means cancelled events are not delivered.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false, RecipesUpdatedEvent.class, e -> updateItems());
        }
    }

    @Override
    @NotNull
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("otherstages", "jei_integration");
    }

    @Override
    public void onRuntimeAvailable(@NotNull IJeiRuntime jeiRuntime) {
        this.jeiRuntime = jeiRuntime;

        if (ConfigManager.isDebugLoggingEnabled()) {
            OtherStagesMod.LOGGER.debug("JEI runtime available");
        }

        RecipeViewerManager.registerIntegration("jei", this);
        updateItems();
    }

    @Override
    public void refresh(Set<String> hiddenItems, Set<String> hiddenRecipes) {
        if (jeiRuntime == null) return;
        updateItemsWithSet(hiddenItems, hiddenRecipes);
    }

    @Override
    public void refreshForPlayer(Player player, Set<String> hiddenItems, Set<String> hiddenRecipes) {
        if (jeiRuntime == null || player == null) return;
        updateItemsForPlayer(player);
    }

    private void updateItems() {
        if (jeiRuntime != null) {
            // Uses the client's local player; when there is none yet, nothing is updated and the
            // previous hidden list stays in effect.
            Player player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                updateItemsForPlayer(player);
            }
        }
    }

    private void updateItemsWithSet(Set<String> hiddenItemIds, Set<String> hiddenRecipes) {
        if (jeiRuntime == null) return;

        try {
            IIngredientManager ingredientManager = jeiRuntime.getIngredientManager();
            // Restoring comes first so that items no longer listed reappear; with an empty ID set
            // the method stops after this, leaving everything visible.
            restoreItems(ingredientManager);

            if (hiddenItemIds.isEmpty()) {
                return;
            }

            List<ItemStack> allIngredients = new ArrayList<>(ingredientManager.getAllIngredients(VanillaTypes.ITEM_STACK));
            collectItemsByIds(allIngredients, hiddenItemIds);
            hideItems(ingredientManager);
        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error updating JEI with item set", e);
        }
    }

    private void updateItemsForPlayer(Player player) {
        if (jeiRuntime == null || player == null) return;

        try {
            IIngredientManager ingredientManager = jeiRuntime.getIngredientManager();
            restoreItems(ingredientManager);
            collectItemsForPlayer(ingredientManager, player);
            hideItems(ingredientManager);
        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error updating JEI for player", e);
        }
    }

    private void restoreItems(IIngredientManager ingredientManager) {
        if (!hiddenItems.isEmpty()) {
            try {
                OtherStagesMod.LOGGER.debug("JEI restoring {} items", hiddenItems.size());
                ingredientManager.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, hiddenItems);
                // Both paths clear the list, because the collect methods append to it, and stale
                // entries would otherwise be hidden again and re-added twice.
                hiddenItems.clear();
            } catch (Exception e) {
                OtherStagesMod.LOGGER.warn("Error restoring JEI items", e);
                hiddenItems.clear();
            }
        }
    }

    private void collectItemsByIds(List<ItemStack> allIngredients, Set<String> hiddenItemIds) {
        Set<Item> targetItems = new HashSet<>();

        for (String itemId : hiddenItemIds) {
            try {
                // An ID that fails to parse is logged and skipped, and one that parses but is not
                // registered is skipped silently, so neither stops the other IDs from being
                // hidden.
                ResourceLocation resourceLocation = ResourceLocation.parse(itemId);
                Item item = ForgeRegistries.ITEMS.getValue(resourceLocation);
                if (item != null) {
                    targetItems.add(item);
                }
            } catch (Exception e) {
                OtherStagesMod.LOGGER.warn("Invalid item ID for JEI: " + itemId, e);
            }
        }

        // A stack is kept when the Item returned by its m_41720_ call is in the resolved set, so
        // stacks that differ only in other data are treated alike.
        for (ItemStack jeiStack : allIngredients) {
            if (!jeiStack.m_41619_() && targetItems.contains(jeiStack.m_41720_())) {
                hiddenItems.add(jeiStack.m_41777_());
            }
        }
    }

    private void collectItemsForPlayer(IIngredientManager ingredientManager, Player player) {
        try {
            // A failure part-way through is logged; whatever was collected up to that point is
            // still removed by hideItems.
            List<ItemStack> allIngredients = new ArrayList<>(ingredientManager.getAllIngredients(VanillaTypes.ITEM_STACK));

            for (ItemStack itemStack : allIngredients) {
                if (!itemStack.m_41619_() && StageManager.isItemBlocked(player, itemStack)) {
                    hiddenItems.add(itemStack.m_41777_());
                }
            }
        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error collecting items for player", e);
        }
    }

    private void hideItems(IIngredientManager ingredientManager) {
        if (!hiddenItems.isEmpty()) {
            try {
                OtherStagesMod.LOGGER.debug("JEI hiding {} items", hiddenItems.size());
                // The list is kept after removal because the next update's restoreItems re-adds
                // exactly these stacks.
                ingredientManager.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, hiddenItems);
            } catch (Exception e) {
                OtherStagesMod.LOGGER.error("Error hiding JEI items", e);
            }
        }
    }

    /**
     * Null until JEI has supplied the runtime.
     */
    public IJeiRuntime getJeiRuntime() {
        return jeiRuntime;
    }
}

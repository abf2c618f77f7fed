/*
 * Hides entries in REI's basic filtering rule, so that items blocked by stages drop out of the
 * viewer. The constructor stores the object as the static instance and registers it with
 * RecipeViewerManager under the key "rei". refresh, refreshForPlayer and
 * registerBasicEntryFiltering each pass the basic rule to an update method. Every update first
 * shows again the entries recorded in currentlyHiddenEntries. It then builds a new list to hide,
 * either from item id strings or by asking StageManager about each entry for a player, and hides
 * and records that list. A refresh therefore replaces the previous hiding instead of adding to it.
 */
package com.briletra.otherstages.integration.rei;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.integration.RecipeViewerIntegration;
import com.briletra.otherstages.integration.RecipeViewerManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import me.shedaniel.rei.api.client.entry.filtering.FilteringRuleTypeRegistry;
import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.forge.REIPluginClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

@REIPluginClient
public class REIIntegration implements REIClientPlugin, RecipeViewerIntegration {

    /**
     * Set by the constructor, so it holds the most recently constructed integration and is null
     * until one exists.
     */
    private static REIIntegration instance;
    /**
     * Entries hidden by the latest update. restoreHiddenEntries shows them and empties the list,
     * and hideEntries appends to it, which is what lets the next refresh undo this one.
     */
    private final List<EntryStack<?>> currentlyHiddenEntries = new ArrayList<>();
    
    public REIIntegration() {
        instance = this;
        RecipeViewerManager.registerIntegration("rei", this);
        
        if (ConfigManager.isDebugLoggingEnabled()) {
            OtherStagesMod.LOGGER.debug("REI Integration initialized using BasicFilteringRule");
        }
    }
    
    public static REIIntegration getInstance() {
        return instance;
    }
    
    /**
     * Uses the client's current player. When there is none, nothing is restored or hidden.
     */
    public void registerBasicEntryFiltering(BasicFilteringRule<?> rule) {
        updateItems(rule);
    }

    /**
     * Looks the basic rule up again on each call and hides by item id only. Any exception is
     * logged and not rethrown, so the caller carries on with the viewer unchanged or partly
     * updated.
     */
    @Override
    public void refresh(Set<String> hiddenItems, Set<String> hiddenRecipes) {
        try {
            BasicFilteringRule<?> rule = FilteringRuleTypeRegistry.getInstance().basic();
            updateItemsWithSet(rule, hiddenItems);
        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error refreshing REI", e);
        }
    }
    
    /**
     * A null player returns before the rule is touched, so whatever the last refresh hid stays
     * hidden. The passed sets are not read here, because StageManager decides per entry for this
     * player.
     */
    @Override
    public void refreshForPlayer(Player player, Set<String> hiddenItems, Set<String> hiddenRecipes) {
        if (player == null) return;
        
        try {
            BasicFilteringRule<?> rule = FilteringRuleTypeRegistry.getInstance().basic();
            updateItemsForPlayer(rule, player);
        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error refreshing REI for player", e);
        }
    }

    private void updateItems(BasicFilteringRule<?> rule) {
        // Usar el jugador actual del cliente
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            updateItemsForPlayer(rule, player);
        }
    }
    
    /**
     * Restoring comes first, so entries dropped from hiddenItems become visible again. An empty
     * set returns right after the restore and leaves nothing hidden.
     */
    private void updateItemsWithSet(BasicFilteringRule<?> rule, Set<String> hiddenItems) {
        restoreHiddenEntries(rule);
        
        if (hiddenItems.isEmpty()) return;
        
        List<EntryStack<?>> entryStacks = new ArrayList<>();
        // Copies the registry's entries into a list before any filtering is applied.
        EntryRegistry.getInstance().getEntryStacks().forEach(entryStacks::add);
        
        Set<Item> targetItems = new HashSet<>();
        List<EntryStack<?>> entriesToHide = new ArrayList<>();
        
        // Ids that fail to parse are logged and skipped. Only lookups that return a non-null item
        // are collected.
        for (String itemId : hiddenItems) {
            try {
                ResourceLocation resourceLocation = ResourceLocation.parse(itemId);
                Item item = ForgeRegistries.ITEMS.getValue(resourceLocation);
                if (item != null) {
                    targetItems.add(item);
                }
            } catch (Exception e) {
                OtherStagesMod.LOGGER.warn("Invalid item ID for REI: " + itemId, e);
            }
        }
        
        // Matches entries by the item their identifier resolves to. For example, "minecraft:stone"
        // in hiddenItems hides every entry whose identifier resolves to the stone item, including
        // several stacks that share that identifier. Entries that are not items, or that throw,
        // are skipped.
        for (EntryStack<?> entryStack : entryStacks) {
            try {
                // Obtener el delegado del ítem usando el identifier
                if (ForgeRegistries.ITEMS.getDelegate(entryStack.getIdentifier()).isPresent()) {
                    Holder.Reference<Item> entryItem = ForgeRegistries.ITEMS.getDelegate(entryStack.getIdentifier()).get();
                    
                    if (targetItems.contains(entryItem.get())) {
                        entriesToHide.add(entryStack);
                    }
                }
            } catch (Exception e) {
                // Ignorar entradas que no se puedan convertir
            }
        }
        
        hideEntries(rule, entriesToHide);
    }
    
    /**
     * Builds an ItemStack from each entry's item and asks StageManager whether this player is
     * blocked from it. Stacks for which m_41619_ is true are skipped before StageManager is asked.
     * Entries that throw are ignored rather than aborting the whole pass.
     */
    private void updateItemsForPlayer(BasicFilteringRule<?> rule, Player player) {
        restoreHiddenEntries(rule);
        
        List<EntryStack<?>> entryStacks = new ArrayList<>();
        EntryRegistry.getInstance().getEntryStacks().forEach(entryStacks::add);
        
        List<EntryStack<?>> entriesToHide = new ArrayList<>();
        
        for (EntryStack<?> entryStack : entryStacks) {
            try {
                Optional<Holder.Reference<Item>> entryItem = ForgeRegistries.ITEMS.getDelegate(entryStack.getIdentifier());
                if (entryItem.isPresent()) {
                    ItemStack stack = new ItemStack(entryItem.get());
                    
                    if (!stack.m_41619_() && StageManager.isItemBlocked(player, stack)) {
                        entriesToHide.add(entryStack);
                    }
                }
            } catch (Exception e) {
                // Ignorar entradas que no se puedan convertir
            }
        }
        
        hideEntries(rule, entriesToHide);
    }
    
    /**
     * Shows every recorded entry again and clears the record. An empty record does nothing.
     */
    private void restoreHiddenEntries(BasicFilteringRule<?> rule) {
        if (!currentlyHiddenEntries.isEmpty()) {
            try {
                OtherStagesMod.LOGGER.debug("REI restoring {} items", currentlyHiddenEntries.size());
                
                for (EntryStack<?> entry : currentlyHiddenEntries) {
                    rule.show(entry);
                }
                
                currentlyHiddenEntries.clear();
            } catch (Exception e) {
                // The record is cleared even after a failure, so any entries the loop had not yet
                // shown stay hidden without being tracked for the next refresh.
                OtherStagesMod.LOGGER.warn("Error restoring REI entries", e);
                currentlyHiddenEntries.clear();
            }
        }
    }
    
    /**
     * Entries are recorded only after every hide call returns. If one throws, the entries hidden
     * before it are not added to currentlyHiddenEntries.
     */
    private void hideEntries(BasicFilteringRule<?> rule, List<EntryStack<?>> entriesToHide) {
        if (!entriesToHide.isEmpty()) {
            try {
                OtherStagesMod.LOGGER.debug("REI hiding {} items", entriesToHide.size());
                
                for (EntryStack<?> entry : entriesToHide) {
                    rule.hide(entry);
                }
                
                currentlyHiddenEntries.addAll(entriesToHide);
            } catch (Exception e) {
                OtherStagesMod.LOGGER.error("Error hiding REI entries", e);
            }
        }
    }
    
    /**
     * Same work as refreshForPlayer, but for the client's current player. The call is skipped when
     * there is no player.
     */
    private void refreshREI() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            try {
                BasicFilteringRule<?> rule = FilteringRuleTypeRegistry.getInstance().basic();
                updateItemsForPlayer(rule, player);
            } catch (Exception e) {
                OtherStagesMod.LOGGER.error("Error refreshing REI", e);
            }
        }
    }
}

/*
 * Tracks hidden item and recipe ids in two sets and holds registered recipe-viewer integrations by
 * id. The hide and show calls change a set and push immutable snapshots of both sets to every
 * integration, but only when the set actually changed. Per-player refreshes pass empty sets
 * instead. The init method records whether JEI and REI are loaded.
 */
package com.briletra.otherstages.integration;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.ConfigManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

public class RecipeViewerManager {
    private static boolean JEI_LOADED = false;
    private static boolean REI_LOADED = false;
    private static final Map<String, RecipeViewerIntegration> INTEGRATIONS = new ConcurrentHashMap<>();
    private static final Set<String> hiddenRecipes = new HashSet<>();
    private static final Set<String> hiddenItems = new HashSet<>();

    public static void init() {
        // Both flags read false until init runs.
        JEI_LOADED = ModList.get().isLoaded("jei");
        REI_LOADED = ModList.get().isLoaded("roughlyenoughitems");

        if (ConfigManager.isDebugLoggingEnabled()) {
            OtherStagesMod.LOGGER.debug("Recipe viewer integration status: JEI={}, REI={}", JEI_LOADED, REI_LOADED);
        }
    }

    public static void registerIntegration(String integrationId, RecipeViewerIntegration integration) {
        // Null or blank ids and null integrations are ignored, and registering an existing id
        // replaces the earlier integration.
        if (integrationId == null || integrationId.isBlank() || integration == null) {
            return;
        }

        INTEGRATIONS.put(integrationId, integration);

        if (ConfigManager.isDebugLoggingEnabled()) {
            OtherStagesMod.LOGGER.debug("Recipe viewer integration registered: {}", integrationId);
        }
    }

    public static void hideItem(String itemId) {
        // Set.add returns false for an id that is already hidden, so a duplicate call causes no
        // refresh; showItem and the recipe methods follow the same rule.
        if (hiddenItems.add(itemId)) {
            refreshAllViewers();
        }
    }

    public static void showItem(String itemId) {
        if (hiddenItems.remove(itemId)) {
            refreshAllViewers();
        }
    }

    public static void hideRecipe(String recipeId) {
        if (hiddenRecipes.add(recipeId)) {
            refreshAllViewers();
        }
    }

    public static void showRecipe(String recipeId) {
        if (hiddenRecipes.remove(recipeId)) {
            refreshAllViewers();
        }
    }

    public static void refreshAllViewers() {
        if (INTEGRATIONS.isEmpty()) {
            return;
        }

        try {
            // Snapshots are taken so integrations never see later changes. Set.copyOf throws on a
            // null element, which the catch turns into a logged error with no integration
            // refreshed.
            Set<String> itemSnapshot = Set.copyOf(hiddenItems);
            Set<String> recipeSnapshot = Set.copyOf(hiddenRecipes);

            // An exception from one integration ends the loop, so later integrations are skipped
            // for this refresh.
            for (RecipeViewerIntegration integration : INTEGRATIONS.values()) {
                integration.refresh(itemSnapshot, recipeSnapshot);
            }
        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error refreshing recipe viewers", e);
        }
    }

    public static void refreshForPlayer(Player player) {
        if (player == null) {
            return;
        }

        if (INTEGRATIONS.isEmpty()) {
            return;
        }

        try {
            // Integrations receive empty filter sets and work out per-player filtering themselves
            Set<String> itemSnapshot = Collections.emptySet();
            Set<String> recipeSnapshot = Collections.emptySet();
            for (RecipeViewerIntegration integration : INTEGRATIONS.values()) {
                integration.refreshForPlayer(player, itemSnapshot, recipeSnapshot);
            }
        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error refreshing recipe viewers for player", e);
        }
    }

    public static void onPlayerStagesChanged(Player player) {
        // A refresh happens only when the player's m_9236_ level has f_46443_ set; otherwise the
        // call does nothing.
        if (player != null && player.m_9236_().f_46443_) {
            refreshForPlayer(player);
        }
    }

    public static boolean isJEILoaded() {
        return JEI_LOADED;
    }

    public static boolean isREILoaded() {
        return REI_LOADED;
    }
}

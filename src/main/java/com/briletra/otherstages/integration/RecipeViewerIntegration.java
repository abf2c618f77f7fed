package com.briletra.otherstages.integration;

import java.util.Set;

import net.minecraft.world.entity.player.Player;

/**
 * Implementations are registered by id in RecipeViewerManager and receive snapshot sets, never the
 * manager's live sets.
 */
public interface RecipeViewerIntegration {
    /**
     * Refresh the recipe viewer with the provided hidden stage filters.
     */
    void refresh(Set<String> hiddenItems, Set<String> hiddenRecipes);

    /**
     * Refresh the recipe viewer for a specific player using the provided hidden stage filters.
     */
    void refreshForPlayer(Player player, Set<String> hiddenItems, Set<String> hiddenRecipes);
}

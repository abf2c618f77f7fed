/*
 * Exercises the stage mod's hooks into player saving, loot rolls and crafting. Each test starts a
 * player with TestHost.start(), then reads the outcome through StageManager or the player's own
 * inventory menu. Where a before-and-after comparison is needed, a stage is granted partway
 * through.
 */
package com.briletra.otherstages.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.StageManager;

import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import org.junit.jupiter.api.Test;

class MixinsApplyTest {

    @Test
    void stagesSurviveSaveAndLoad() {
        ServerPlayer player = TestHost.start();
        StageManager.grantStage(player, "iron_age");
        CompoundTag saved = new CompoundTag();
        player.addAdditionalSaveData(saved);

        // Clearing all in-memory stage data before loading means the check below can pass only if
        // iron_age was read back from the saved tag.
        StageManager.clearAllPlayerData();
        // A second player object is built from the same server, level and profile values as the
        // first, so it plays the part of the same player logging back in.
        ServerPlayer loaded = new ServerPlayer(TestHost.server, player.m_284548_(), new GameProfile(player.m_20148_(), "Dev"));
        loaded.readAdditionalSaveData(saved);

        assertTrue(StageManager.hasStage(loaded, "iron_age"));
    }

    @Test
    void lockedLootIsRemovedForThePlayer() {
        ServerPlayer player = TestHost.start();
        LootTable table = new LootTable();
        table.items.add(new ItemStack(Items.DIAMOND_SWORD));
        table.items.add(new ItemStack(Items.STICK));

        var loot = table.getRandomItems(new LootContext().withParameter(LootContextParams.f_81456_, player));

        // Of the two rolled items only the stick is kept, so the diamond sword counts as locked
        // for a player who has just started.
        assertEquals(1, loot.size());
        assertEquals(Items.STICK, loot.get(0).m_41720_());
    }

    @Test
    void lockedCraftingResultIsEmptyUntilTheStageIsOwned() {
        ServerPlayer player = TestHost.start();
        Recipe swordRecipe = new CraftingRecipe(ResourceLocation.fromNamespaceAndPath("minecraft", "diamond_sword"),
                List.of(Items.DIAMOND, Items.STICK), new ItemStack(Items.DIAMOND_SWORD));
        // RECIPES is a static list shared by every test, so the finally block removes the recipe
        // again even when an assertion fails.
        RecipeManager.RECIPES.add(swordRecipe);
        try {
            player.f_36095_.m_38853_(1).m_5852_(new ItemStack(Items.DIAMOND));
            player.f_36095_.m_38853_(2).m_5852_(new ItemStack(Items.STICK));
            assertTrue(player.f_36095_.m_38853_(0).m_7993_().m_41619_());

            StageManager.grantStage(player, "iron_age");
            // The stick is set again after the grant so the grid changes and the result slot is
            // worked out anew under the player's new stages.
            player.f_36095_.m_38853_(2).m_5852_(new ItemStack(Items.STICK));
            assertFalse(player.f_36095_.m_38853_(0).m_7993_().m_41619_());
        } finally {
            RecipeManager.RECIPES.remove(swordRecipe);
        }
    }
}

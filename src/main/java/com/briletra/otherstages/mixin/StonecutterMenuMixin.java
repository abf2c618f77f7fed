/*
 * Clears the stonecutter's result when the selected cutting recipe is blocked for the menu's
 * player, and tells the player why. The player is captured from the inventory passed to either
 * constructor and kept per menu instance. Each later result setup checks the selected recipe
 * against that player. Creative server players, menus with no captured player, and selections
 * outside the recipe list are left as they are.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.events.StageEventHandler;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StonecutterMenu.class)
public class StonecutterMenuMixin {

    @Shadow private DataSlot f_40286_; // selectedRecipeIndex
    @Shadow private net.minecraft.world.level.Level f_40287_; // level
    @Shadow private Container f_40284_; // container
    @Shadow private ResultContainer f_40292_; // resultContainer

    /**
     * Set only by the two constructor hooks below; if it stays null, the recipe check is skipped.
     */
    @Unique
    private Player otherstages_player;

    // Capture player in constructor 1
    @Inject(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;)V", at = @At("TAIL"))
    private void otherstages$capturePlayerSimple(int containerId, Inventory playerInventory, CallbackInfo ci) {
        this.otherstages_player = playerInventory.f_35978_;
    }

    // Capture player in constructor 2
    @Inject(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/inventory/ContainerLevelAccess;)V", at = @At("TAIL"))
    private void otherstages$capturePlayerFull(int containerId, Inventory playerInventory, ContainerLevelAccess access, CallbackInfo ci) {
        // Both constructors are hooked because either one may build the menu; a menu built through
        // an unhooked constructor would keep a null player.
        this.otherstages_player = playerInventory.f_35978_;
    }

    /**
     * Runs after setupResultSlot has filled the result, so clearing it here overrides that result.
     */
    @Inject(method = "setupResultSlot", at = @At("TAIL"))
    private void otherstages$blockBlockedStonecuttingRecipe(CallbackInfo ci) {
        if (otherstages_player == null) return;

        // Skip check in creative mode
        if (otherstages_player instanceof ServerPlayer serverPlayer) {
            GameType gameType = serverPlayer.f_8941_.m_9290_();
            if (gameType == GameType.CREATIVE) return;
        }

        // Get current selected recipe
        int selectedIndex = f_40286_.m_6501_();
        // A negative index means no recipe is selected, so there is nothing to check.
        if (selectedIndex < 0) return;

        // Get available recipes for current input and check if selected one is blocked
        List<StonecutterRecipe> recipes = f_40287_.m_7465_().m_44056_(RecipeType.f_44112_, f_40284_, f_40287_);
        // The index is used as a position in this freshly queried list, so an index past its end
        // is skipped rather than read.
        if (selectedIndex >= recipes.size()) return;
        
        StonecutterRecipe selectedRecipe = recipes.get(selectedIndex);
        // A blocked recipe empties result slot 0 and sends the message on every result setup for
        // as long as it stays selected.
        if (StageManager.isRecipeBlocked(otherstages_player, selectedRecipe.m_6423_())) {
            f_40292_.m_6836_(0, ItemStack.f_41583_);
            StageEventHandler.sendBlockedRecipeMessage(otherstages_player, selectedRecipe.m_6423_());
        }
    }
}

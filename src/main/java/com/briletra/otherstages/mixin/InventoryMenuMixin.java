/*
 * After every slot change in the player's inventory menu, this code clears the crafting result
 * when the player may not use an input item, the result item or the matched crafting recipe. It
 * finds the player first through a cached reflective field read. If that read throws, it scans the
 * menu's slots for an Inventory instead. Creative-mode server players, and menus where no player
 * is found, skip all checks. Any exception during the check is logged as a warning and leaves the
 * result as it is.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.events.StageEventHandler;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryMenu.class)
public class InventoryMenuMixin {

    @Shadow private CraftingContainer f_39701_;  // craftSlots
    @Shadow private ResultContainer f_39702_;    // resultSlots

    /**
     * Shared by all menu instances, so once the field is found, later calls reuse it instead of
     * looking it up again; if the lookup throws, it stays null and the next call tries again.
     */
    private static Field ownerField = null;

    /**
     * Runs at RETURN, so whatever slotsChanged put in the result slot is already there and can be
     * overwritten.
     */
    @Inject(method = "slotsChanged", at = @At("RETURN"))
    private void checkInventoryCrafting(net.minecraft.world.Container container, CallbackInfo ci) {
        try {
            // Get player via reflection since the field is private
            Player player = getPlayerViaReflection();
            if (player == null) return;
            
            // Skip check in creative mode
            if (player instanceof ServerPlayer serverPlayer) {
                GameType gameType = serverPlayer.f_8941_.m_9290_();
                if (gameType == GameType.CREATIVE) return;
            }
            
            // Check if any input item is blocked
            for (int i = 0; i < f_39701_.m_6643_(); i++) {
                ItemStack item = f_39701_.m_8020_(i);
                // Empty stacks are skipped; the first blocked input clears result slot 0 and ends
                // the check, so no recipe lookup or message follows.
                if (!item.m_41619_() && StageManager.isItemBlocked(player, item)) {
                    f_39702_.m_6836_(0, ItemStack.f_41583_);
                    return;
                }
            }
            
            // Check if result item is blocked
            ItemStack result = f_39702_.m_8020_(0);
            // Checked even when every input passes, since allowed inputs can still produce a
            // blocked item.
            if (!result.m_41619_() && StageManager.isItemBlocked(player, result)) {
                f_39702_.m_6836_(0, ItemStack.f_41583_);
                return;
            }
            
            // Check if recipe is blocked
            Optional<CraftingRecipe> recipe = player.m_9236_().m_7465_()
                .m_44015_(RecipeType.f_44107_, f_39701_, player.m_9236_());
            // The recipe is looked up from the level's recipe manager against the current crafting
            // container; only this recipe check sends the player a message, while the two item
            // checks clear the result silently.
            if (recipe.isPresent()) {
                ResourceLocation recipeId = recipe.get().m_6423_();
                if (StageManager.isRecipeBlocked(player, recipeId)) {
                    f_39702_.m_6836_(0, ItemStack.f_41583_);
                    StageEventHandler.sendBlockedRecipeMessage(player, recipeId);
                }
            }
        } catch (Exception e) {
            OtherStagesMod.LOGGER.warn("InventoryMenuMixin failed: " + e.getMessage());
        }
    }
    
    private Player getPlayerViaReflection() {
        try {
            if (ownerField == null) {
                // Try to find the owner field
                ownerField = InventoryMenu.class.getDeclaredField("owner");
                ownerField.setAccessible(true);
            }
            // If the field holds null, null is returned and the caller skips every check; only a
            // thrown exception falls through to the slot scan.
            return (Player) ownerField.get(this);
        } catch (Exception e) {
            // Alternative: try to get player from slot inventory
            return getPlayerAlternative();
        }
    }
    
    private Player getPlayerAlternative() {
        try {
            // Look through slots to find a player inventory
            InventoryMenu menu = (InventoryMenu) (Object) this;
            // Returns the owner of the first slot whose container is an Inventory, or null when no
            // slot matches or the scan throws.
            for (int i = 0; i < menu.f_38839_.size(); i++) {
                Slot slot = menu.m_38853_(i);
                if (slot.f_40218_ instanceof Inventory playerInventory) {
                    return playerInventory.f_35978_;
                }
            }
        } catch (Exception e) {
            OtherStagesMod.LOGGER.debug("Alternative player search failed: " + e.getMessage());
        }
        return null;
    }
}

package com.briletra.otherstages.mixin;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.events.StageEventHandler;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs before the smithing result is computed; a blocked input or recipe clears slot 3 and
 * cancels, so vanilla never fills it.
 */
@Mixin(SmithingMenu.class)
public class SmithingMenuMixin {

    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
    private void preventBlockedSmithingOperations(CallbackInfo ci) {
        SmithingMenu smithingMenu = (SmithingMenu)(Object)this;
        
        // An exception is logged without cancelling, so vanilla computes the result as usual.
        try {
            // Get player from the slot backed by the player inventory
            Player player = null;
            // The player is taken from the first slot backed by an Inventory; when none is found
            // nothing is checked.
            for (Slot slot : smithingMenu.f_38839_) {
                if (slot.f_40218_ instanceof Inventory playerInventory) {
                    player = playerInventory.f_35978_;
                    break;
                }
            }
            
            if (player == null) return;
            
            // Check if any input item is blocked
            for (int i = 0; i < 3; i++) {
                ItemStack item = smithingMenu.m_38853_(i).m_7993_();
                if (StageManager.isItemBlocked(player, item)) {
                    // Clear result slot and cancel
                    smithingMenu.m_38853_(3).m_5852_(ItemStack.f_41583_);
                    ci.cancel();
                    return;
                }
            }
            
            // Check if smithing recipe is blocked
            SimpleContainer recipeInput = new SimpleContainer(3);
            recipeInput.m_6836_(0, smithingMenu.m_38853_(0).m_7993_().m_41777_());
            recipeInput.m_6836_(1, smithingMenu.m_38853_(1).m_7993_().m_41777_());
            recipeInput.m_6836_(2, smithingMenu.m_38853_(2).m_7993_().m_41777_());
            
            Optional<SmithingRecipe> recipe = player.m_9236_().m_7465_()
                .m_44015_(RecipeType.f_44113_, recipeInput, player.m_9236_());
            // Without a matching recipe vanilla computes the result normally.
            if (recipe.isPresent()) {
                ResourceLocation recipeId = recipe.get().m_6423_();
                if (StageManager.isRecipeBlocked(player, recipeId)) {
                    smithingMenu.m_38853_(3).m_5852_(ItemStack.f_41583_);
                    StageEventHandler.sendBlockedRecipeMessage(player, recipeId);
                    ci.cancel();
                }
            }
        } catch (Exception e) {
            OtherStagesMod.LOGGER.warn("SmithingMenuMixin failed: " + e.getMessage());
        }
    }
}

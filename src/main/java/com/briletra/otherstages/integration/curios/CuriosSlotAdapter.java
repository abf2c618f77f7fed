/*
 * Removes stage-blocked items from a player's Curios slots. The entry point asks the Curios API
 * for the player's curios inventory, then walks every slot type, checking its regular stacks and,
 * where the type has them, its cosmetic stacks. Each blocked stack is cleared from its slot and
 * passed to the caller's callback. A slot type that lost anything gets update() called once
 * afterwards. The result is true when at least one stack was removed.
 */
package com.briletra.otherstages.integration.curios;

import com.briletra.otherstages.core.StageManager;

import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosSlotAdapter {
    private CuriosSlotAdapter() {
    }

    public static boolean sanitizeBlockedSlots(Player player, Consumer<ItemStack> onRemoved) {
        // A one-element array, because the lambda cannot assign a captured local; it stays false
        // when the player has no curios inventory.
        boolean[] changed = {false};
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> changed[0] = sanitizeBlockedSlots(player, handler, onRemoved));
        return changed[0];
    }

    private static boolean sanitizeBlockedSlots(Player player, ICuriosItemHandler handler, Consumer<ItemStack> onRemoved) {
        boolean changed = false;
        for (ICurioStacksHandler stacksHandler : handler.getCurios().values()) {
            boolean handlerChanged = sanitizeStackHandler(player, stacksHandler.getStacks(), onRemoved);
            if (stacksHandler.hasCosmetic()) {
                // Uses |= so that a change in the regular stacks is kept even when the cosmetic
                // pass finds nothing.
                handlerChanged |= sanitizeStackHandler(player, stacksHandler.getCosmeticStacks(), onRemoved);
            }
            if (handlerChanged) {
                stacksHandler.update();
                changed = true;
            }
        }
        return changed;
    }

    private static boolean sanitizeStackHandler(Player player, IDynamicStackHandler stacks, Consumer<ItemStack> onRemoved) {
        boolean changed = false;
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            if (!stack.m_41619_() && StageManager.isItemBlocked(player, stack)) {
                // This value is taken before the slot is overwritten with the empty-stack
                // constant, and it is what the callback receives.
                ItemStack removed = stack.m_41777_();
                stacks.setStackInSlot(i, ItemStack.f_41583_);
                onRemoved.accept(removed);
                changed = true;
            }
        }
        return changed;
    }
}

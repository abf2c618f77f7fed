/*
 * Removes from a loot table's rolled items every stack that the player tied to the loot context
 * may not use. The player comes from the context parameter f_81455_ when it holds a Player, and
 * otherwise from f_81456_. With neither, the loot is returned unchanged. Filtering works on the
 * returned list in place after the table has rolled.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.StageManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LootTable.class)
public class LootTableMixin {

    /**
     * Only the overload that takes a single LootContext and returns an ObjectArrayList is
     * targeted, so the list filtered is that method's result.
     */
    @Inject(method = "getRandomItems(Lnet/minecraft/world/level/storage/loot/LootContext;)Lit/unimi/dsi/fastutil/objects/ObjectArrayList;", 
            at = @At("RETURN"))
    private void filterBlockedLoot(LootContext context, CallbackInfoReturnable<ObjectArrayList<ItemStack>> cir) {
        try {
            // Get the killer player from loot context
            Player player = null;
            // Each parameter must be present before it is read; a present value that is not a
            // Player falls through to the next parameter.
            if (context.m_78936_(LootContextParams.f_81455_) && 
                context.m_165124_(LootContextParams.f_81455_) instanceof Player) {
                player = (Player) context.m_165124_(LootContextParams.f_81455_);
            } else if (context.m_78936_(LootContextParams.f_81456_) &&
                context.m_165124_(LootContextParams.f_81456_) instanceof Player) {
                // Otherwise use the context's own entity if it is a player
                player = (Player) context.m_165124_(LootContextParams.f_81456_);
            }
            
            if (player == null) return;
            
            ObjectArrayList<ItemStack> loot = cir.getReturnValue();
            
            // Filter out blocked items
            var iterator = loot.iterator();
            while (iterator.hasNext()) {
                ItemStack item = iterator.next();
                if (StageManager.isItemBlocked(player, item)) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            // If a check throws part way through, stacks removed before it stay removed and the
            // remaining stacks are kept.
            OtherStagesMod.LOGGER.warn("LootTableMixin failed: " + e.getMessage());
        }
    }
}

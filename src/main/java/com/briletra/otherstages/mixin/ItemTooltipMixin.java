/*
 * Appends a stage-requirement notice to an item's tooltip lines when tooltips are enabled in the
 * config and the viewing player may not use the item. The list returned by the tooltip method is
 * changed in place after it has been built.
 */
package com.briletra.otherstages.mixin;

import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public class ItemTooltipMixin {
    
    @Inject(method = "getTooltipLines", at = @At("RETURN"))
    private void addStageTooltip(Player player, TooltipFlag flag, CallbackInfoReturnable<List<Component>> cir) {
        if (!ConfigManager.ENABLE_TOOLTIPS.get()) return;
        // When the caller passes no player, the local player from Minecraft.m_91087_() is used; if
        // that is also null, no lines are added.
        if (player == null) player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        
        ItemStack stack = (ItemStack)(Object)this;
        
        // Check if item is blocked
        if (StageManager.isItemBlocked(player, stack)) {
            Component requiredStage = StageManager.getRequiredStage(player, stack);
            // A blocked item with no required stage gets no notice at all.
            if (requiredStage != null) {
                List<Component> tooltip = cir.getReturnValue();
                
                // Add stage requirement line if not already present
                boolean alreadyAdded = tooltip.stream()
                    .anyMatch(component -> component.getString().contains(
                        Component.m_237115_("otherstages.tooltip.stage_required").getString()
                    ));
                
                if (!alreadyAdded) {
                    // Three lines are added in this order: m_237119_(), the red bold requirement
                    // with the stage as its argument, and the gray italic locked note.
                    tooltip.add(Component.m_237119_());
                    tooltip.add(Component.m_237110_("otherstages.tooltip.stage_required", requiredStage)
                        .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
                    tooltip.add(Component.m_237115_("otherstages.tooltip.item_locked")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                }
            }
        }
    }
}

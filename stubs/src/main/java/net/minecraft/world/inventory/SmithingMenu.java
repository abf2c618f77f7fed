// Stand-in for Minecraft's smithing menu: template 0, base 1, addition 2, result 3, then the player's slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class SmithingMenu extends AbstractContainerMenu {
    private final Container inputSlots = new TransientCraftingContainer(this, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Level level;

    public SmithingMenu(int containerId, Inventory inventory) {
        super(MenuType.SMITHING, containerId);
        this.level = inventory.f_35978_ == null ? null : inventory.f_35978_.m_9236_();
        for (int i = 0; i < 3; i++) m_38897_(new Slot(inputSlots, i));
        m_38897_(new Slot(resultSlots, 0));
        addPlayerSlots(inventory);
    }

    public void slotsChanged(Container container) {
        if (container == inputSlots) createResult();
    }

    public void createResult() {
        // Ignores slot order and copies a fixed result, while Minecraft checks slots by role and
        // builds the result from the base item.
        resultSlots.m_6836_(0, new RecipeManager().m_44015_(RecipeType.f_44113_, inputSlots, level)
            .map(recipe -> recipe.getResultItem().m_41777_()).orElse(ItemStack.f_41583_));
    }
}

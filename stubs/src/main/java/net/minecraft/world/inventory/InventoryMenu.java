// Stand-in for Minecraft's player inventory menu: result 0, 2x2 grid 1-4, armour 5-8, main 9-35, hotbar 36-44, offhand 45.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

public class InventoryMenu extends AbstractContainerMenu {
    private CraftingContainer f_39701_ = new TransientCraftingContainer(this, 4);
    private ResultContainer f_39702_ = new ResultContainer();
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        m_38897_(new Slot(f_39702_, 0));
        for (int i = 0; i < 4; i++) m_38897_(new Slot(f_39701_, i));
        for (int i = 39; i >= 36; i--) m_38897_(new Slot(inventory, i));
        addPlayerSlots(inventory);
        m_38897_(new Slot(inventory, 40));
    }

    public void slotsChanged(Container container) {
        // Sets the result on every change using a new RecipeManager, whereas Minecraft looks
        // recipes up through the level's manager and only on the server.
        f_39702_.m_6836_(0, new RecipeManager().m_44015_(RecipeType.f_44107_, f_39701_, owner == null ? null : owner.m_9236_())
            .map(recipe -> recipe.getResultItem().m_41777_()).orElse(ItemStack.f_41583_));
    }
}

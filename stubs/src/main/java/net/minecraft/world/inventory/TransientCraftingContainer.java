// Stand-in for Minecraft's menu input grid: a container that tells its menu when a slot changes.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int size) {
        super(size);
        this.menu = menu;
    }

    public void m_6836_(int slot, ItemStack stack) {
        super.m_6836_(slot, stack);
        menu.slotsChanged(this);
    }
}

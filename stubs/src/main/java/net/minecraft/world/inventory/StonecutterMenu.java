// Stand-in for Minecraft's stonecutter menu: input 0, result 1, then the player's slots.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;

public class StonecutterMenu extends AbstractContainerMenu {
    private DataSlot f_40286_ = new DataSlot();
    private Level f_40287_;
    private Container f_40284_ = new TransientCraftingContainer(this, 1);
    private ResultContainer f_40292_ = new ResultContainer();

    public StonecutterMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    /**
     * The access argument is ignored in this stub, while Minecraft keeps it to check that the menu
     * is still valid.
     */
    public StonecutterMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.STONECUTTER, containerId);
        f_40287_ = inventory.f_35978_ == null ? null : inventory.f_35978_.m_9236_();
        f_40286_.m_6422_(-1);
        m_38897_(new Slot(f_40284_, 0));
        m_38897_(new Slot(f_40292_, 0));
        addPlayerSlots(inventory);
    }

    /**
     * Queries a new RecipeManager on every call; Minecraft keeps a recipe list that it rebuilds
     * only when the input item changes.
     */
    public List<StonecutterRecipe> getRecipes() { return new RecipeManager().m_44056_(RecipeType.f_44112_, f_40284_, f_40287_); }

    public boolean m_6366_(Player player, int index) {
        if (index < 0 || index >= getRecipes().size()) return false;
        f_40286_.m_6422_(index);
        setupResultSlot();
        return true;
    }

    public void slotsChanged(Container container) {
        if (container != f_40284_) return;
        f_40286_.m_6422_(-1);
        setupResultSlot();
    }

    void setupResultSlot() {
        List<StonecutterRecipe> recipes = getRecipes();
        int index = f_40286_.m_6501_();
        f_40292_.m_6836_(0, index >= 0 && index < recipes.size() ? recipes.get(index).getResultItem().m_41777_() : ItemStack.f_41583_);
    }
}

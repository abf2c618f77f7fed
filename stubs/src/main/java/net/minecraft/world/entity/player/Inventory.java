// Stand-in for Minecraft's player inventory: 36 main slots (0-8 hotbar), then armour 36-39 and offhand 40.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }

    private List<ItemStack> list(int slot) { return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_; }
    private int local(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    public int m_6643_() { return 41; }
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < 41 ? list(slot).get(local(slot)) : ItemStack.f_41583_; }
    public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < 41) list(slot).set(local(slot), stack); }

    /**
     * Fills main slots 0-35 in order, putting any remainder whole into one empty slot; Minecraft
     * tries selected and offhand slots first and caps each slot's count.
     */
    public boolean m_36054_(ItemStack stack) {
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack existing = f_35974_.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int moved = Math.min(existing.m_41741_() - existing.m_41613_(), stack.m_41613_());
                if (moved > 0) {
                    existing.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }
}

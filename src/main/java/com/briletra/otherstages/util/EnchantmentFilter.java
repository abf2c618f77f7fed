/*
 * Removes the entries in an item's StoredEnchantments list that StageManager.isItemBlocked rejects
 * for a player, or reports whether any such entry exists. Each entry is tested alone: a throwaway
 * Items.f_42690_ stack is built holding only a copy of that entry, so the blocking rules judge one
 * enchantment at a time rather than the whole item. Stacks of another type, or with no tag or no
 * entries, come back unchanged.
 */
package com.briletra.otherstages.util;

import com.briletra.otherstages.core.StageManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentFilter {

    public static ItemStack filterEnchantedBook(Player player, ItemStack enchantedBook) {
        if (!enchantedBook.m_150930_(Items.f_42690_)) {
            return enchantedBook;
        }

        CompoundTag nbt = enchantedBook.m_41783_();
        if (nbt == null) {
            return enchantedBook;
        }

        // Elements are read as compound tags and cast below; an empty list returns the stack as
        // is.
        ListTag storedEnchants = nbt.m_128437_("StoredEnchantments", 10);
        if (storedEnchants.isEmpty()) {
            return enchantedBook;
        }

        ListTag filteredEnchants = new ListTag();
        boolean hasBlockedEnchant = false;

        for (Tag enchantTag : storedEnchants) {
            CompoundTag enchant = (CompoundTag) enchantTag;

            // The entry is copied into the test stack so the original tag is not shared with it.
            ItemStack testBook = new ItemStack(Items.f_42690_);
            CompoundTag testNBT = new CompoundTag();
            ListTag testList = new ListTag();
            testList.add(enchant.m_6426_());
            testNBT.m_128365_("StoredEnchantments", testList);
            testBook.m_41751_(testNBT);

            if (!StageManager.isItemBlocked(player, testBook)) {
                filteredEnchants.add(enchant);
            } else {
                hasBlockedEnchant = true;
            }
        }

        // When nothing was blocked, the original stack instance is returned, not a copy.
        if (!hasBlockedEnchant) {
            return enchantedBook;
        }

        if (filteredEnchants.isEmpty()) {
            // Every enchantment was blocked, so a plain book is left
            return new ItemStack(Items.f_42517_);
        }

        // The copied tag keeps every other key of the original and replaces only
        // StoredEnchantments; e.g. three entries with one blocked give a new stack carrying the
        // other two.
        ItemStack filteredBook = new ItemStack(Items.f_42690_);
        CompoundTag filteredNBT = nbt.m_6426_();
        filteredNBT.m_128365_("StoredEnchantments", filteredEnchants);
        filteredBook.m_41751_(filteredNBT);

        return filteredBook;
    }

    public static boolean hasBlockedEnchantments(Player player, ItemStack enchantedBook) {
        if (!enchantedBook.m_150930_(Items.f_42690_)) {
            return false;
        }

        CompoundTag nbt = enchantedBook.m_41783_();
        if (nbt == null) {
            return false;
        }

        // There is no empty check here; an empty list just skips the loop and returns false.
        ListTag storedEnchants = nbt.m_128437_("StoredEnchantments", 10);

        for (Tag enchantTag : storedEnchants) {
            CompoundTag enchant = (CompoundTag) enchantTag;

            ItemStack testBook = new ItemStack(Items.f_42690_);
            CompoundTag testNBT = new CompoundTag();
            ListTag testList = new ListTag();
            testList.add(enchant.m_6426_());
            testNBT.m_128365_("StoredEnchantments", testList);
            testBook.m_41751_(testNBT);

            // Stops at the first blocked entry, so later entries are never tested.
            if (StageManager.isItemBlocked(player, testBook)) {
                return true;
            }
        }

        return false;
    }
}

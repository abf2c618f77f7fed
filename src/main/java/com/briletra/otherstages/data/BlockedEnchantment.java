/*
 * Describes one blocked enchantment and tests enchanted books or single id/level pairs against it.
 * Both public matches overloads end in the private string check, which compares the id exactly and
 * then compares the level either exactly or as a minimum.
 */
package com.briletra.otherstages.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class BlockedEnchantment {
    private String enchantmentId;
    private int level;
    private boolean exactLevel;
    
    /**
     * The two-argument form always uses exact level matching.
     */
    public BlockedEnchantment(String enchantmentId, int level) {
        this.enchantmentId = enchantmentId;
        this.level = level;
        this.exactLevel = true;
    }
    
    public BlockedEnchantment(String enchantmentId, int level, boolean exactLevel) {
        this.enchantmentId = enchantmentId;
        this.level = level;
        this.exactLevel = exactLevel;
    }
    
    /**
     * Walks each stored enchantment entry on the book and returns true at the first one that hits
     * this rule; a book with no compound tag never matches.
     */
    public boolean matches(ItemStack enchantedBook) {
        CompoundTag nbt = enchantedBook.m_41783_();
        if (nbt == null) return false;
        
        ListTag storedEnchants = nbt.m_128437_("StoredEnchantments", 10);
        for (Tag enchantTag : storedEnchants) {
            CompoundTag enchant = (CompoundTag) enchantTag;
            String id = enchant.m_128461_("id");
            int lvl = enchant.m_128451_("lvl");
            
            if (matches(id, lvl)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A null id never matches; otherwise the id is compared by its string form, so the stored
     * enchantmentId must be written with its namespace.
     */
    public boolean matches(ResourceLocation enchantId, int enchantLevel) {
        return enchantId != null && matches(enchantId.toString(), enchantLevel);
    }

    private boolean matches(String id, int enchantLevel) {
        if (!this.enchantmentId.equals(id)) return false;

        // With exactLevel, a rule at level 3 hits only level 3; otherwise it hits 3, 4 and above,
        // but never 2.
        if (exactLevel) {
            return enchantLevel == this.level;
        } else {
            return enchantLevel >= this.level;
        }
    }
    
    public String getEnchantmentId() {
        return enchantmentId;
    }
    
    public int getLevel() {
        return level;
    }
    
    public boolean isExactLevel() {
        return exactLevel;
    }
}

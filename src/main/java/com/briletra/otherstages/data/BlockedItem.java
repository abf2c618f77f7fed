/*
 * Describes a blocked item keyed by id with an optional tag pattern, and tests item stacks against
 * it. The id must match first; a missing or empty pattern then blocks every stack with that id,
 * and otherwise the stack's tag is handed to NBTMatcher with the exactMatch flag.
 */
package com.briletra.otherstages.data;

import com.briletra.otherstages.util.NBTMatcher;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class BlockedItem {
    private ResourceLocation itemId;
    private CompoundTag nbtPattern;
    private boolean exactMatch;
    
    public BlockedItem(ResourceLocation itemId) {
        this.itemId = itemId;
        this.exactMatch = false;
    }
    
    public BlockedItem(ResourceLocation itemId, CompoundTag nbtPattern) {
        this.itemId = itemId;
        this.nbtPattern = nbtPattern;
        this.exactMatch = false;
    }
    
    public BlockedItem(ResourceLocation itemId, CompoundTag nbtPattern, boolean exactMatch) {
        this.itemId = itemId;
        this.nbtPattern = nbtPattern;
        this.exactMatch = exactMatch;
    }
    
    public boolean matches(ResourceLocation id, ItemStack stack) {
        if (!this.itemId.equals(id)) {
            return false;
        }
        
        if (nbtPattern == null || nbtPattern.m_128456_()) {
            return true;
        }
        
        CompoundTag stackNBT = stack.m_41783_();
        // A pattern is set but the stack carries no tag, so nothing can satisfy the pattern and
        // the stack is not blocked.
        if (stackNBT == null) {
            return false;
        }
        
        return NBTMatcher.matches(stackNBT, nbtPattern, exactMatch);
    }
    
    public ResourceLocation getItemId() {
        return itemId;
    }
    
    public CompoundTag getNbtPattern() {
        return nbtPattern;
    }
    
    public boolean isExactMatch() {
        return exactMatch;
    }
}

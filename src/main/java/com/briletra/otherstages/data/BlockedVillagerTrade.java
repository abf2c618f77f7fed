/*
 * Describes a blocked villager trade by profession and an inclusive level range, and tests a
 * villager's profession and level against it. equals and hashCode cover all three fields, so rules
 * with equal values collapse to one entry in hash-based collections.
 */
package com.briletra.otherstages.data;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Represents a villager trade blocked by profession and level range.
 */
public class BlockedVillagerTrade {
    private final ResourceLocation professionId;
    private final int minLevel;
    private final int maxLevel;

    public BlockedVillagerTrade(ResourceLocation professionId, int minLevel, int maxLevel) {
        this.professionId = professionId;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    public boolean matches(ResourceLocation currentProfessionId, int villagerLevel) {
        // A null profession acts as a wildcard that matches every profession; otherwise the ids
        // must be equal.
        if (professionId != null && !professionId.equals(currentProfessionId)) {
            return false;
        }
        // Both bounds are inclusive: a range of 2 to 4 matches levels 2, 3 and 4, and if minLevel
        // exceeds maxLevel no level matches.
        return villagerLevel >= minLevel && villagerLevel <= maxLevel;
    }

    public ResourceLocation getProfessionId() { return professionId; }
    public int getMinLevel() { return minLevel; }
    public int getMaxLevel() { return maxLevel; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BlockedVillagerTrade that = (BlockedVillagerTrade) obj;
        return minLevel == that.minLevel &&
               maxLevel == that.maxLevel &&
               Objects.equals(professionId, that.professionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(professionId, minLevel, maxLevel);
    }
}

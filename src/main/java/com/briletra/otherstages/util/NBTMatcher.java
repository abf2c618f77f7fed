/*
 * Decides whether an item's tag matches a pattern tag, key by key and recursively. Every pattern
 * key must exist in the stack tag with a matching value. exactMatch also demands equal key counts
 * in compounds and equal sizes in lists; without it the stack may carry extra data. Values are
 * compared by tag type: ints by value, strings with '*' wildcards, compounds and lists
 * recursively, lists of compounds with an id key as unordered id and level sets, and anything else
 * by equals.
 */
package com.briletra.otherstages.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import java.util.regex.Pattern;

public class NBTMatcher {

    public static boolean matches(CompoundTag stackNBT, CompoundTag pattern, boolean exactMatch) {
        // A null or empty pattern matches anything, including a null stack tag.
        if (pattern == null || pattern.m_128456_()) {
            return true;
        }

        if (stackNBT == null) {
            return false;
        }

        for (String key : pattern.m_128431_()) {
            if (!stackNBT.m_128441_(key)) {
                return false;
            }

            Tag patternValue = pattern.m_128423_(key);
            Tag stackValue = stackNBT.m_128423_(key);

            if (!matchesTag(stackValue, patternValue, exactMatch)) {
                return false;
            }
        }

        // Every pattern key was already found, so equal counts mean no extra keys; pattern {a}
        // against stack {a,b} fails only with exactMatch.
        if (exactMatch && stackNBT.m_128440_() != pattern.m_128440_()) {
            return false;
        }

        return true;
    }

    private static boolean matchesTag(Tag stackTag, Tag patternTag, boolean exactMatch) {

        if (stackTag == null || patternTag == null) {
            // Two nulls count as a match; a single null does not.
            return stackTag == patternTag;
        }

        // Differing type ids fail here, which is what makes the casts in the switch below hold.
        if (stackTag.m_7060_() != patternTag.m_7060_()) {
            return false;
        }

        // Type 3 is compared as IntTag, 8 by string value, 10 as CompoundTag and 9 as ListTag.
        switch (patternTag.m_7060_()) {
            case 3:

                return matchesInt(((IntTag) stackTag).m_7047_(), ((IntTag) patternTag).m_7047_());

            case 8:

                return matchesString(stackTag.m_7916_(), patternTag.m_7916_());

            case 10:

                return matchesCompound((CompoundTag) stackTag, (CompoundTag) patternTag, exactMatch);

            case 9:

                return matchesList((ListTag) stackTag, (ListTag) patternTag, exactMatch);

            default:

                return stackTag.equals(patternTag);
        }
    }

    /**
     * Same key rules as matches, for nested compounds; null handling has already been done by
     * matchesTag.
     */
    private static boolean matchesCompound(CompoundTag stackNBT, CompoundTag patternNBT, boolean exactMatch) {
        for (String key : patternNBT.m_128431_()) {
            if (!stackNBT.m_128441_(key)) {
                return false;
            }

            if (!matchesTag(stackNBT.m_128423_(key), patternNBT.m_128423_(key), exactMatch)) {
                return false;
            }
        }

        if (exactMatch && stackNBT.m_128440_() != patternNBT.m_128440_()) {
            return false;
        }

        return true;
    }

    private static boolean matchesList(ListTag stackList, ListTag patternList, boolean exactMatch) {
        // Without exactMatch, a longer stack list still matches when its leading elements match
        // the pattern.
        if (exactMatch && stackList.size() != patternList.size()) {
            return false;
        }

        // Only the first pattern element decides this path; after the size check above, exactMatch
        // plays no further part in it.
        if (!patternList.isEmpty() && patternList.get(0) instanceof CompoundTag first && first.m_128441_("id")) {
            // Compound lists with an id are compared as enchantment entries by id and level, in any order
            return matchesEnchantmentList(stackList, patternList);
        }

        for (int i = 0; i < patternList.size(); i++) {
            // A shorter stack list fails here instead of being read past its end.
            if (i >= stackList.size()) {
                return false;
            }

            if (!matchesTag(stackList.get(i), patternList.get(i), exactMatch)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each pattern entry needs some stack entry with the same id and lvl, and one stack entry may
     * satisfy several; pattern [{id:x,lvl:2}] matches [{id:y,lvl:1},{id:x,lvl:2}] but not
     * [{id:x,lvl:3}].
     */
    private static boolean matchesEnchantmentList(ListTag stackList, ListTag patternList) {
        for (Tag patternTag : patternList) {
            CompoundTag patternEnchant = (CompoundTag) patternTag;
            String patternId = patternEnchant.m_128461_("id");
            int patternLevel = patternEnchant.m_128451_("lvl");

            boolean found = false;
            for (Tag stackTag : stackList) {
                CompoundTag stackEnchant = (CompoundTag) stackTag;
                String stackId = stackEnchant.m_128461_("id");
                int stackLevel = stackEnchant.m_128451_("lvl");

                if (patternId.equals(stackId) && patternLevel == stackLevel) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    private static boolean matchesString(String stackValue, String patternValue) {
        if (patternValue.contains("*")) {
            // '*' is a wildcard; everything else is matched literally
            String[] parts = patternValue.split("\\*", -1);
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    regex.append(".*");
                }
                regex.append(Pattern.quote(parts[i]));
            }
            // String.matches must cover the whole value; "dia*sword" becomes \Qdia\E.*\Qsword\E
            // and matches "diamond_sword" but not "diamond_sword_x".
            return stackValue.matches(regex.toString());
        }

        // Without '*' the match is exact and case-sensitive.
        return stackValue.equals(patternValue);
    }

    private static boolean matchesInt(int stackValue, int patternValue) {
        return stackValue == patternValue;
    }
}

/*
 * Checks NBTMatcher.matches against one fixed item tag. A partial pattern needs only its own keys,
 * list entries and values, and their tag types must agree. An exact pattern also rejects extra
 * keys and list entries at any depth. In strings only * is a wildcard.
 */
package com.briletra.otherstages.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import org.junit.jupiter.api.Test;

class NBTMatcherTest {
    private static final String FULL = "{Damage: 3, display: {Name: \"Blade of [Dawn]\", Color: 5}, Tags: [\"a\", \"b\"],"
            + " Enchantments: [{id: \"minecraft:sharpness\", lvl: 5}, {id: \"minecraft:unbreaking\", lvl: 3}]}";
    /**
     * Parsed once and shared by every case as the stack's tag.
     */
    private static final CompoundTag STACK = TagParser.m_129359_(FULL);

    private static boolean matches(String pattern, boolean exact) {
        return NBTMatcher.matches(STACK, TagParser.m_129359_(pattern), exact);
    }

    @Test
    void partialPatternNeedsOnlyItsOwnKeysAndValues() {
        assertTrue(matches("{}", false));
        assertTrue(matches("{display: {Color: 5}}", false));
        assertTrue(matches("{Tags: [\"a\"]}", false));
        assertTrue(matches("{Enchantments: [{id: \"minecraft:unbreaking\", lvl: 3}]}", false));
        assertFalse(matches("{Enchantments: [{id: \"minecraft:unbreaking\", lvl: 2}]}", false));
        assertFalse(matches("{display: {Color: 6}}", false));
        assertFalse(matches("{Damage: 3, Unbreakable: 1}", false));
        // A string "3" does not match the integer 3 because the tag types differ.
        assertFalse(matches("{Damage: \"3\"}", false));
        // A null stack tag matches nothing.
        assertFalse(NBTMatcher.matches(null, TagParser.m_129359_("{Damage: 3}"), false));
    }

    @Test
    void exactPatternRejectsExtraKeysAtAnyDepthAndExtraListEntries() {
        assertTrue(matches(FULL, true));
        assertFalse(matches("{display: {Name: \"Blade of [Dawn]\", Color: 5}}", true));
        // Dropping Color from the pattern leaves the stack with an extra key inside display, which
        // an exact match refuses.
        assertFalse(matches(FULL.replace(", Color: 5", ""), true));
        assertFalse(matches(FULL.replace(", \"b\"", ""), true));
    }

    @Test
    void starInStringIsWildcardAndOtherCharactersAreLiteral() {
        assertTrue(matches("{display: {Name: \"Blade*\"}}", false));
        assertTrue(matches("{display: {Name: \"*[Dawn]\"}}", false));
        assertTrue(matches("{display: {Name: \"B*of*\"}}", false));
        // Dots are literal, not any-character, so this pattern misses the brackets.
        assertFalse(matches("{display: {Name: \"Blade of .Dawn.\"}}", false));
        assertFalse(matches("{display: {Name: \"*Dusk*\"}}", false));
    }
}

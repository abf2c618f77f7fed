/*
 * Checks that items locked for the player are removed from the JEI ingredient list and hidden by a
 * REI filtering rule, and come back once the stage is unlocked. The test seeds both viewers with a
 * diamond sword, and JEI also with a stick. It then hooks both integrations in, grants iron_age
 * and ticks the client. restoreViewers removes the sword from the REI registry and rule and
 * empties RecipeViewerManager's INTEGRATIONS map, so a later test starts without them.
 */
package com.briletra.otherstages.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.integration.RecipeViewerManager;
import com.briletra.otherstages.integration.jei.JEIIntegration;
import com.briletra.otherstages.integration.rei.REIIntegration;

import java.util.List;
import java.util.Map;
import java.util.Set;
import me.shedaniel.rei.api.client.entry.filtering.FilteringRuleTypeRegistry;
import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.common.entry.EntryStack;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.runtime.IIngredientManager;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RecipeViewerTest {
    private final EntryStack<ItemStack> reiSword =
            new EntryStack<>(new ItemStack(Items.DIAMOND_SWORD), new ResourceLocation("minecraft", "diamond_sword"));
    private final BasicFilteringRule<?> reiRule = FilteringRuleTypeRegistry.getInstance().basic();

    @AfterEach
    void restoreViewers() throws ReflectiveOperationException {
        EntryRegistry.getInstance().entries.remove(reiSword);
        reiRule.hidden.remove(reiSword);
        // INTEGRATIONS is a static field, hence get(null); clearing it drops the integrations
        // registered during this test.
        var integrations = RecipeViewerManager.class.getDeclaredField("INTEGRATIONS");
        integrations.setAccessible(true);
        ((Map<?, ?>) integrations.get(null)).clear();
    }

    @Test
    void lockedItemsAreHiddenFromJeiAndReiAndComeBackWhenUnlocked() {
        ServerPlayer player = TestHost.start();
        IIngredientManager jei = new IIngredientManager();
        jei.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.STICK)));
        EntryRegistry.getInstance().entries.add(reiSword);

        new JEIIntegration().onRuntimeAvailable(() -> jei);
        new REIIntegration().registerBasicEntryFiltering(reiRule);

        // Only the stick is left after the JEI hook runs, so the locked sword was taken out of the
        // ingredients.
        assertEquals(List.of(Items.STICK), jei.getAllIngredients(VanillaTypes.ITEM_STACK).stream().map(ItemStack::m_41720_).toList());
        // In REI the sword stays registered but is marked hidden by the rule.
        assertEquals(Set.of(reiSword), reiRule.hidden);

        TestHost.server.runCommand(player, "/otherstages player Dev add iron_age");
        // Six client ticks are given for the unlock to reach both viewers; the test does not check
        // which tick does it.
        for (int i = 0; i < 6; i++) {
            Minecraft.m_91087_().tick();
        }
        // Both items are listed again in JEI and REI hides nothing, so unlocking undoes both
        // removals.
        assertEquals(2, jei.getAllIngredients(VanillaTypes.ITEM_STACK).size());
        assertEquals(Set.of(), reiRule.hidden);
    }
}

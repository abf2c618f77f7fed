/*
 * Wraps a Villager as a Merchant that serves its own offers list instead of the villager's, while
 * most other calls go unchanged to the villager. The list given to the constructor can be swapped
 * later through m_6255_. The partialAccess flag, fixed at construction, makes m_7809_ return 0 and
 * m_7826_ return false.
 */
package com.briletra.otherstages.trading;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class FilteredVillagerMerchant implements Merchant {

    private final Villager villager;
    /**
     * Not final because m_6255_ replaces it; m_6616_ returns whatever was set last, never the
     * villager's own list.
     */
    private MerchantOffers filteredOffers;
    /**
     * Fixed at construction and read only by m_7809_ and m_7826_.
     */
    private final boolean partialAccess;

    public FilteredVillagerMerchant(Villager villager, MerchantOffers filteredOffers, boolean partialAccess) {
        this.villager = villager;
        this.filteredOffers = filteredOffers;
        this.partialAccess = partialAccess;
    }

    @Override
    public void m_7189_(Player player) {
        villager.m_7189_(player);
    }

    @Override
    public Player m_7962_() {
        return villager.m_7962_();
    }

    @Override
    public MerchantOffers m_6616_() {
        return filteredOffers;
    }

    @Override
    public void m_6255_(MerchantOffers offers) {
        // Only the wrapper's list changes; the villager's own offers are not touched here.
        this.filteredOffers = offers;
    }

    @Override
    public void m_6996_(MerchantOffer offer) {
        // Offers used through the wrapper are still passed to the villager, so their effects land
        // on the real villager.
        villager.m_6996_(offer);
    }

    @Override
    public void m_7713_(ItemStack stack) {
        villager.m_7713_(stack);
    }

    @Override
    public int m_7809_() {
        // With partial access the villager's XP is hidden
        return partialAccess ? 0 : villager.m_7809_();
    }

    @Override
    public void m_6621_(int xp) {
        villager.m_6621_(xp);
    }

    @Override
    public boolean m_7826_() {
        // With partial access the XP bar is not shown
        return !partialAccess && villager.m_7826_();
    }

    @Override
    public SoundEvent m_7596_() {
        return villager.m_7596_();
    }

    @Override
    public boolean m_7862_() {
        return villager.m_7862_();
    }

    @Override
    public boolean m_183595_() {
        return villager.m_183595_();
    }
}

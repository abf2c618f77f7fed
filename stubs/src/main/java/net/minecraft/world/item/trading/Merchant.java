// Stand-in for Minecraft's merchant.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void m_7189_(Player player);
    Player m_7962_();
    MerchantOffers m_6616_();
    void m_6255_(MerchantOffers offers);
    void m_6996_(MerchantOffer offer);
    void m_7713_(ItemStack stack);
    int m_7809_();
    void m_6621_(int xp);
    boolean m_7826_();
    SoundEvent m_7596_();
    boolean m_7862_();
    boolean m_183595_();

    default void m_45301_(Player player, Component title, int level) {
        m_7189_(player);
        // The id is fixed at 1 and no offers are sent, unlike Minecraft.
        player.f_36096_ = new MerchantMenu(1, this, title, level);
    }
}

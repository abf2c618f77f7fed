// Stand-in for Minecraft's villager: a merchant with a profession, level and offers.
package net.minecraft.world.entity.npc;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class Villager extends LivingEntity implements net.minecraft.world.item.trading.Merchant {
    private static final SoundEvent TRADE_SOUND = new SoundEvent(new ResourceLocation("minecraft", "entity.villager.yes"));
    public VillagerData data = new VillagerData(VillagerProfession.f_35585_, 1);
    private Player tradingPlayer;
    private MerchantOffers offers = new MerchantOffers();
    private int xp;
    public int reputation;

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public VillagerData m_7141_() { return data; }
    public boolean m_35306_() { return tradingPlayer != null; }
    public void m_7189_(Player player) { tradingPlayer = player; }
    private void m_35540_(Player player) {
        // Sets each offer's discount to minus the reputation field, while Minecraft adds an amount
        // from the player's reputation scaled by the offer's price multiplier.
        for (MerchantOffer offer : offers) offer.specialPriceDiff = -reputation;
    }
    public Player m_7962_() { return tradingPlayer; }
    public MerchantOffers m_6616_() { return offers; }
    public void m_6255_(MerchantOffers offers) { this.offers = offers; }
    /**
     * Adds one xp per trade, while Minecraft adds the offer's own xp.
     */
    public void m_6996_(MerchantOffer offer) { xp++; }
    public void m_7713_(ItemStack stack) {}
    public int m_7809_() { return xp; }
    public void m_6621_(int xp) { this.xp = xp; }
    public boolean m_7826_() { return true; }
    public SoundEvent m_7596_() { return TRADE_SOUND; }
    public boolean m_7862_() { return m_9236_().m_5776_(); }
    public boolean m_183595_() { return true; }
}

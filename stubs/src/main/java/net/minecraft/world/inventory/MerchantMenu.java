// Stand-in for Minecraft's merchant (trading) menu.
package net.minecraft.world.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.trading.Merchant;

public class MerchantMenu extends AbstractContainerMenu {
    public final Merchant trader;
    public final Component title;
    public final int traderLevel;

    /**
     * Adds no slots, unlike Minecraft's merchant menu.
     */
    public MerchantMenu(int containerId, Merchant trader, Component title, int traderLevel) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.title = title;
        this.traderLevel = traderLevel;
    }
}

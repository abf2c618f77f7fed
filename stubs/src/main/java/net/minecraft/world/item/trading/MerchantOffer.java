// Stand-in for Minecraft's merchant offer.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    public final ItemStack cost;
    public final ItemStack result;
    public int specialPriceDiff;

    /**
     * One cost and no use limit, unlike Minecraft's offer.
     */
    public MerchantOffer(ItemStack cost, ItemStack result) {
        this.cost = cost;
        this.result = result;
    }

    public String toString() { return cost + " -> " + result; }
}

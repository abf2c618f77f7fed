// Stand-in for Minecraft's merchant offer.
package net.minecraft.world.item.trading;

public class MerchantOffer {
}

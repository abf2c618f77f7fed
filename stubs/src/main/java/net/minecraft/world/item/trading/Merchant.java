// Stand-in for Minecraft's merchant.
package net.minecraft.world.item.trading;

public interface Merchant {
}

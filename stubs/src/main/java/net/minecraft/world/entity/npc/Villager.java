// Stand-in for Minecraft's villager.
package net.minecraft.world.entity.npc;

public class Villager extends net.minecraft.world.entity.LivingEntity implements net.minecraft.world.item.trading.Merchant {
}

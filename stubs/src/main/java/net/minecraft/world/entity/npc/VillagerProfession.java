// Stand-in for Minecraft's villager profession.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
}

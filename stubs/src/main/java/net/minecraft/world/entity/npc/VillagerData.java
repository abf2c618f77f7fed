// Stand-in for Minecraft's villager data.
package net.minecraft.world.entity.npc;

/**
 * Holds no villager type, unlike Minecraft's data.
 */
public class VillagerData {
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerProfession profession, int level) {
        this.profession = profession;
        this.level = level;
    }

    public VillagerProfession m_35571_() { return profession; }
    public int m_35576_() { return level; }
}

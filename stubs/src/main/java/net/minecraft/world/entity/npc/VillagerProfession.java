// Stand-in for Minecraft's villager profession (vanilla ones register themselves in ForgeRegistries.VILLAGER_PROFESSIONS).
package net.minecraft.world.entity.npc;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class VillagerProfession {
    public static final VillagerProfession f_35585_ = reg("none");
    public static final VillagerProfession f_35596_ = reg("nitwit");
    public static final VillagerProfession FARMER = reg("farmer");
    public static final VillagerProfession LIBRARIAN = reg("librarian");
    private final String name;

    /**
     * Takes only a name, while Minecraft's profession also carries workstation and sound data.
     */
    public VillagerProfession(String name) { this.name = name; }

    private static VillagerProfession reg(String name) {
        VillagerProfession profession = new VillagerProfession(name);
        ForgeRegistries.VILLAGER_PROFESSIONS.register(new ResourceLocation("minecraft", name), profession);
        return profession;
    }

    @Override public String toString() { return name; }
}

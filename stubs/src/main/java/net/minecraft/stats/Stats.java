// Stand-in for Minecraft's statistics.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<EntityType<?>> f_12986_ = new StatType<>();
    public static final StatType<Item> f_12981_ = new StatType<>();
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    /**
     * This is not registered as a custom stat, unlike Minecraft, which registers it with a
     * formatter.
     */
    public static final ResourceLocation f_12940_ = new ResourceLocation("minecraft", "talked_to_villager");
}

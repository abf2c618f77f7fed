// Stand-in for Minecraft's loot context parameters.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.entity.Entity;

public class LootContextParams {
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>("killer_entity");
    public static final LootContextParam<Entity> f_81456_ = new LootContextParam<>("this_entity");
}

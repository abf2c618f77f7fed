// Stand-in for Minecraft's mob spawner logic: spawns its entity type each time the delay runs out.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class BaseSpawner {
    public EntityType<?> spawnType;
    public int spawnDelay = 20;
    public int spawnCount;
    private Entity displayEntity;

    public Entity m_253067_(Level level, RandomSource random, BlockPos pos) {
        if (displayEntity == null && spawnType != null) displayEntity = spawnType.create(level);
        return displayEntity;
    }

    public void serverTick(ServerLevel level, BlockPos pos) {
        // No nearby-player check and a fixed 20-tick delay, unlike Minecraft, which needs a player
        // in range and picks a random delay.
        if (spawnType == null || --spawnDelay > 0) return;
        spawnDelay = 20;
        Entity entity = spawnType.create(level);
        if (entity == null) return;
        entity.setPos(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
        if (level.addFreshEntity(entity)) spawnCount++;
    }
}

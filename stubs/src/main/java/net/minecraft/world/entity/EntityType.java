// Stand-in for Minecraft's entity type (vanilla types register themselves in ForgeRegistries.ENTITY_TYPES).
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = reg("player", null, 0.6, 1.8);
    /**
     * Zombie and creeper build plain LivingEntity objects here, while Minecraft creates Zombie and
     * Creeper instances.
     */
    public static final EntityType<LivingEntity> ZOMBIE = reg("zombie", LivingEntity::new, 0.6, 1.95);
    public static final EntityType<LivingEntity> CREEPER = reg("creeper", LivingEntity::new, 0.6, 1.7);
    public static final EntityType<Villager> VILLAGER = reg("villager", Villager::new, 0.6, 1.95);
    public static final EntityType<Boat> BOAT = reg("boat", Boat::new, 1.375, 0.5625);
    public static final EntityType<ThrowableProjectile> ENDER_PEARL = reg("ender_pearl", ThrowableProjectile::new, 0.25, 0.25);
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final String descriptionId;
    public final double width, height;

    public EntityType(String descriptionId, BiFunction<EntityType<T>, Level, T> factory, double width, double height) {
        this.descriptionId = descriptionId;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> reg(String name, BiFunction<EntityType<T>, Level, T> factory, double width, double height) {
        EntityType<T> type = new EntityType<>("entity.minecraft." + name, factory, width, height);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    public T create(Level level) { return factory == null ? null : factory.apply(this, level); }
    public String m_20675_() { return descriptionId; }
    public Component m_20676_() { return Component.m_237115_(descriptionId); }
}

// Stand-in for Forge's projectile impact event.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ProjectileImpactEvent extends net.minecraftforge.eventbus.api.Event {
    private final Entity projectile;
    private final HitResult ray;

    public ProjectileImpactEvent(Entity projectile, HitResult ray) {
        this.projectile = projectile;
        this.ray = ray;
    }

    public Entity getProjectile() {
        return projectile;
    }

    public HitResult getRayTraceResult() {
        return ray;
    }
}

// Stand-in for Minecraft's throwable projectile.
package net.minecraft.world.entity.projectile;

public class ThrowableProjectile extends net.minecraft.world.entity.Entity {
}

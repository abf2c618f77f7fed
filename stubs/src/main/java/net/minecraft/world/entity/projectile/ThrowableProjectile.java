// Stand-in for Minecraft's throwable projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrowableProjectile extends Entity {
    public Entity owner;

    public ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }

    /**
     * Returns a plain field, while Minecraft resolves the owner from a stored UUID.
     */
    public Entity m_19749_() { return owner; }
}

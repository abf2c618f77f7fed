// Stand-in for Forge's projectile impact event.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends net.minecraftforge.eventbus.api.Event {
}

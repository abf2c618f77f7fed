// Stand-in for Forge's attack entity event.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent extends PlayerEvent {
}

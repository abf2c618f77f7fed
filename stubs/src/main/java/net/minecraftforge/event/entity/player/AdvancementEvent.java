// Stand-in for Forge's advancement events.
package net.minecraftforge.event.entity.player;

public class AdvancementEvent extends PlayerEvent {
}

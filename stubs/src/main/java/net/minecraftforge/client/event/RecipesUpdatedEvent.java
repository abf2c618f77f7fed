// Stand-in for Forge's recipes-updated event.
package net.minecraftforge.client.event;

public class RecipesUpdatedEvent extends net.minecraftforge.eventbus.api.Event {
}

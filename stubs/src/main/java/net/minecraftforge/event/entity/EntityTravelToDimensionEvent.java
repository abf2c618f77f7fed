// Stand-in for Forge's dimension travel event.
package net.minecraftforge.event.entity;

public class EntityTravelToDimensionEvent extends net.minecraftforge.eventbus.api.Event {
}

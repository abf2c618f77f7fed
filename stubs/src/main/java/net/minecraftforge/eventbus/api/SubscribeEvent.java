// Stand-in for Forge's listener annotation.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}

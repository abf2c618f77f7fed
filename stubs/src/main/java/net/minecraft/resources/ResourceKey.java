// Stand-in for Minecraft's resource key.
package net.minecraft.resources;

public class ResourceKey<T> {
}

// Stand-in for Minecraft's simple container.
package net.minecraft.world;

public class SimpleContainer implements Container {
}

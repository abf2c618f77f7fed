// Stand-in for Minecraft's vanilla items.
package net.minecraft.world.item;

public class Items {
}

// Stand-in for Minecraft's result container.
package net.minecraft.world.inventory;

public class ResultContainer implements net.minecraft.world.Container {
}

// Stand-in for Minecraft's stonecutter menu.
package net.minecraft.world.inventory;

public class StonecutterMenu extends AbstractContainerMenu {
}

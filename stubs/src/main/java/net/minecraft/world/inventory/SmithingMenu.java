// Stand-in for Minecraft's smithing menu.
package net.minecraft.world.inventory;

public class SmithingMenu extends AbstractContainerMenu {
}

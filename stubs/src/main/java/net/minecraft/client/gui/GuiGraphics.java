// Stand-in for Minecraft's GUI drawing context.
package net.minecraft.client.gui;

public class GuiGraphics {
}

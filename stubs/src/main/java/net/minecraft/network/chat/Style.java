// Stand-in for Minecraft's chat style.
package net.minecraft.network.chat;

public class Style {
}

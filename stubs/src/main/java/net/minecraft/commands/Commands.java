// Stand-in for Minecraft's command helpers.
package net.minecraft.commands;

public class Commands {
}

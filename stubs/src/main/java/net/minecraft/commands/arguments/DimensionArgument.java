// Stand-in for Minecraft's dimension command argument.
package net.minecraft.commands.arguments;

public class DimensionArgument {
}

// Stand-in for Minecraft's entity command argument.
package net.minecraft.commands.arguments;

public class EntityArgument {
}

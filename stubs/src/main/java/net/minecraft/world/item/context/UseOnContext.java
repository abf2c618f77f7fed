// Stand-in for Minecraft's item use-on-block context.
package net.minecraft.world.item.context;

public class UseOnContext {
}

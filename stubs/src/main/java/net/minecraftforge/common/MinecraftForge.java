// Stand-in for Forge's main event bus holder.
package net.minecraftforge.common;

public class MinecraftForge {
}

// Stand-in for Minecraft's key mapping with its click queue.
package net.minecraft.client;

public class KeyMapping {
}

// Stand-in for Forge's simple channel, looped back through FriendlyByteBuf.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}

// Stand-in for Minecraft's action-bar packet.
package net.minecraft.network.protocol.game;

public class ClientboundSetActionBarTextPacket {
}

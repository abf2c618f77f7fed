// Stand-in for Minecraft's server-side play connection of one player.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        this.f_9742_ = new Connection(player);
    }

    /**
     * Packets are only stored in the connection, never sent over a network.
     */
    public void m_9829_(Packet<?> packet) {
        f_9742_.send(packet);
        if (packet instanceof ClientboundSetActionBarTextPacket actionBar) player.actionBarMessages.add(actionBar.getText());
    }
}

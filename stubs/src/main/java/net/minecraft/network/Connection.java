// Stand-in for Minecraft's network connection (in-memory: keeps the vanilla packets sent through it).
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    public final ServerPlayer player;
    public final List<Packet<?>> sent = new ArrayList<>();

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }
}

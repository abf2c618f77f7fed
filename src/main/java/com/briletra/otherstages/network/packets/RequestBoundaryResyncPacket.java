/*
 * Empty client request asking the server to send the sender's boundary window again. The work is
 * queued on the network context, where the sender must be present and must pass
 * RequestRateLimiter. The limiter is keyed by the player's id, the BOUNDARY_RESYNC type and the
 * m_46467_() value of the player's level, and NetworkHandler.syncBoundaryWindow runs only after
 * both checks pass.
 */
package com.briletra.otherstages.network.packets;

import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.RequestRateLimiter;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestBoundaryResyncPacket {

    public void encode(FriendlyByteBuf buffer) {
    }

    public static RequestBoundaryResyncPacket decode(FriendlyByteBuf buffer) {
        return new RequestBoundaryResyncPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // getSender is null unless the packet arrived from a player's connection, and in that
            // case the request does nothing.
            ServerPlayer sender = context.getSender();
            if (sender != null && RequestRateLimiter.allow(sender.m_20148_(),
                    RequestRateLimiter.RequestType.BOUNDARY_RESYNC, sender.m_284548_().m_46467_())) {
                NetworkHandler.syncBoundaryWindow(sender);
            }
        });
        context.setPacketHandled(true);
    }
}

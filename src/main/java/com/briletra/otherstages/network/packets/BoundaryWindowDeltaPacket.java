/*
 * Message with no payload: encode writes nothing, decode returns a fresh instance, and handling
 * only marks the packet handled without queuing any work.
 */
package com.briletra.otherstages.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class BoundaryWindowDeltaPacket {

    public void encode(FriendlyByteBuf buffer) {
    }

    public static BoundaryWindowDeltaPacket decode(FriendlyByteBuf buffer) {
        return new BoundaryWindowDeltaPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().setPacketHandled(true);
    }
}

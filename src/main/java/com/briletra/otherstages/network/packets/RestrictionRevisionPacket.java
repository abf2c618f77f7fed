/*
 * Sends one revision number from server to client as a single long. On the client, it is passed to
 * ClientPacketBridge.handleRestrictionRevision from the queued work, and decode applies no range
 * check to it.
 */
package com.briletra.otherstages.network.packets;

import com.briletra.otherstages.network.ClientPacketBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class RestrictionRevisionPacket {
    private final long revision;

    public RestrictionRevisionPacket(long revision) {
        this.revision = revision;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(revision);
    }

    public static RestrictionRevisionPacket decode(FriendlyByteBuf buffer) {
        return new RestrictionRevisionPacket(buffer.readLong());
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketBridge.handleRestrictionRevision(revision);
            });
        });
        // The packet is marked handled at once; the queued client call runs later, and
        // DistExecutor skips it on a dedicated server.
        context.setPacketHandled(true);
    }
}

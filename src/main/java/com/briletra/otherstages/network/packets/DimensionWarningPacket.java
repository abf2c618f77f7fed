/*
 * Carries a dimension warning to the client: dimension name, required stage, up to MAX_HINT_COUNT
 * unlock hints, whether the player was teleported, and a display time in milliseconds. There is no
 * presence flag, so every field is always written and read, in this order: name, stage, hint count
 * and hints, teleported flag, duration. The client handler forwards these values to
 * ClientPacketBridge with true as the final argument.
 */
package com.briletra.otherstages.network.packets;

import com.briletra.otherstages.network.ClientPacketBridge;
import com.briletra.otherstages.network.PacketLimits;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DimensionWarningPacket {
    private final String dimensionName;
    private final String requiredStage;
    private final List<String> unlockHints;
    private final boolean isTeleported;
    private final int durationMs;

    public DimensionWarningPacket(String dimensionName, String requiredStage, List<String> unlockHints, boolean isTeleported, int durationMs) {
        this.dimensionName = dimensionName;
        this.requiredStage = requiredStage;
        // Hints are copied into an immutable list, and null becomes an empty list.
        this.unlockHints = unlockHints != null ? List.copyOf(unlockHints) : List.of();
        this.isTeleported = isTeleported;
        this.durationMs = durationMs;
    }

    public void encode(FriendlyByteBuf buffer) {
        PacketLimits.writeUtf(buffer, dimensionName, PacketLimits.MAX_NAME_LENGTH);
        PacketLimits.writeUtf(buffer, requiredStage, PacketLimits.MAX_NAME_LENGTH);
        // The written count and the loop stop at the same cap, so no more hints are written than
        // the count announces.
        buffer.m_130130_(Math.min(unlockHints.size(), PacketLimits.MAX_HINT_COUNT));
        for (int i = 0; i < unlockHints.size() && i < PacketLimits.MAX_HINT_COUNT; i++) {
            PacketLimits.writeUtf(buffer, unlockHints.get(i), PacketLimits.MAX_HINT_LENGTH);
        }
        buffer.writeBoolean(isTeleported);
        buffer.writeInt(durationMs);
    }

    public static DimensionWarningPacket decode(FriendlyByteBuf buffer) {
        String dimensionName = PacketLimits.readUtf(buffer, "dimensionName", PacketLimits.MAX_NAME_LENGTH);
        String requiredStage = PacketLimits.readUtf(buffer, "requiredStage", PacketLimits.MAX_NAME_LENGTH);
        int hintsSize = PacketLimits.readBoundedVarInt(buffer, "unlockHints", PacketLimits.MAX_HINT_COUNT);
        List<String> unlockHints = new ArrayList<>(hintsSize);
        for (int i = 0; i < hintsSize; i++) {
            unlockHints.add(PacketLimits.readUtf(buffer, "unlockHint", PacketLimits.MAX_HINT_LENGTH));
        }
        boolean isTeleported = buffer.readBoolean();
        // The duration is checked against MAX_WARNING_DURATION_MS on read, while encode writes it
        // as given.
        int durationMs = PacketLimits.readBoundedInt(buffer, "durationMs", PacketLimits.MAX_WARNING_DURATION_MS);
        return new DimensionWarningPacket(dimensionName, requiredStage, unlockHints, isTeleported, durationMs);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // In this call durationMs comes before isTeleported, the reverse of the field and
                // wire order.
                ClientPacketBridge.handleDimensionWarning(dimensionName, requiredStage, unlockHints, durationMs, isTeleported, true);
            });
        });
        context.setPacketHandled(true);
    }
}

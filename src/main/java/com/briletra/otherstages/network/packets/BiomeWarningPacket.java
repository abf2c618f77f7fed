/*
 * Carries a biome warning from server to client. It is either a full warning with biome name,
 * required stage, unlock hints and duration, or an empty message made by the no-argument
 * constructor. The wire form starts with the showWarning flag, and the other fields follow only
 * when that flag is true, so decode must read in exactly the order encode writes. Strings and hint
 * counts are bounded through PacketLimits on both sides. Handling is queued on the network context
 * and runs only on the client, through ClientPacketBridge.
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

public class BiomeWarningPacket {
    private final String biomeName;
    private final String requiredStage;
    private final List<String> unlockHints;
    private final int duration;
    private final boolean showWarning;

    public BiomeWarningPacket(String biomeName, String requiredStage, List<String> unlockHints, int duration) {
        this.biomeName = biomeName;
        this.requiredStage = requiredStage;
        // Hints are copied into an immutable list, and null becomes an empty list.
        this.unlockHints = unlockHints != null ? List.copyOf(unlockHints) : List.of();
        this.duration = duration;
        this.showWarning = true;
    }

    /**
     * This form has showWarning false and encodes as a single boolean.
     */
    public BiomeWarningPacket() {
        this.biomeName = "";
        this.requiredStage = "";
        this.unlockHints = List.of();
        this.duration = 0;
        this.showWarning = false;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(showWarning);
        if (showWarning) {
            PacketLimits.writeUtf(buffer, biomeName, PacketLimits.MAX_NAME_LENGTH);
            PacketLimits.writeUtf(buffer, requiredStage, PacketLimits.MAX_NAME_LENGTH);
            // The written count and the loop share the same cap, so the count always matches the
            // strings that follow: if the cap were 5, a list of 7 hints would write 5 and then 5
            // strings.
            buffer.m_130130_(Math.min(unlockHints.size(), PacketLimits.MAX_HINT_COUNT));
            for (int i = 0; i < unlockHints.size() && i < PacketLimits.MAX_HINT_COUNT; i++) {
                PacketLimits.writeUtf(buffer, unlockHints.get(i), PacketLimits.MAX_HINT_LENGTH);
            }
            buffer.writeInt(duration);
        }
    }

    public static BiomeWarningPacket decode(FriendlyByteBuf buffer) {
        // A false flag means no further fields follow, which yields the empty packet.
        if (!buffer.readBoolean()) {
            return new BiomeWarningPacket();
        }
        String biomeName = PacketLimits.readUtf(buffer, "biomeName", PacketLimits.MAX_NAME_LENGTH);
        String requiredStage = PacketLimits.readUtf(buffer, "requiredStage", PacketLimits.MAX_NAME_LENGTH);
        int hintsSize = PacketLimits.readBoundedVarInt(buffer, "unlockHints", PacketLimits.MAX_HINT_COUNT);
        List<String> unlockHints = new ArrayList<>(hintsSize);
        for (int i = 0; i < hintsSize; i++) {
            unlockHints.add(PacketLimits.readUtf(buffer, "unlockHint", PacketLimits.MAX_HINT_LENGTH));
        }
        // The duration is read through readBoundedInt against MAX_WARNING_DURATION_MS, while
        // encode writes it as given.
        int duration = PacketLimits.readBoundedInt(buffer, "duration", PacketLimits.MAX_WARNING_DURATION_MS);
        return new BiomeWarningPacket(biomeName, requiredStage, unlockHints, duration);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketBridge.handleBiomeWarning(biomeName, requiredStage, unlockHints, duration, showWarning);
            });
        });
        // The packet is marked handled at once, and the client call runs later as the queued task.
        context.setPacketHandled(true);
    }
}

/*
 * Carries a stage-unlock notice to the client: a display name, a description, an icon item id, a
 * color string and a duration in milliseconds. encode writes the four strings and then the int in
 * a fixed order, and decode reads them back in that same order. Each string is checked against its
 * PacketLimits length cap, and the duration is checked against MAX_WARNING_DURATION_MS, so
 * changing the order or a limit on one side alone misaligns or rejects the buffer. handle queues
 * the work on the game thread, and only on the client does it pass the fields to
 * ClientPacketBridge.
 */
package com.briletra.otherstages.network.packets;

import com.briletra.otherstages.network.ClientPacketBridge;
import com.briletra.otherstages.network.PacketLimits;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class StageUnlockedPacket {
    private final String displayName;
    private final String description;
    private final String iconItemId;
    private final String colorHex;
    private final int durationMs;

    public StageUnlockedPacket(String displayName, String description, String iconItemId, String colorHex, int durationMs) {
        this.displayName = displayName;
        this.description = description;
        this.iconItemId = iconItemId;
        this.colorHex = colorHex;
        this.durationMs = durationMs;
    }

    public void encode(FriendlyByteBuf buffer) {
        PacketLimits.writeUtf(buffer, displayName, PacketLimits.MAX_NAME_LENGTH);
        PacketLimits.writeUtf(buffer, description, PacketLimits.MAX_DESCRIPTION_LENGTH);
        PacketLimits.writeUtf(buffer, iconItemId, PacketLimits.MAX_RESOURCE_ID_LENGTH);
        PacketLimits.writeUtf(buffer, colorHex, PacketLimits.MAX_COLOR_LENGTH);
        // The duration is written last, after the four strings, matching the position where decode
        // reads it.
        buffer.writeInt(durationMs);
    }

    public static StageUnlockedPacket decode(FriendlyByteBuf buffer) {
        String displayName = PacketLimits.readUtf(buffer, "displayName", PacketLimits.MAX_NAME_LENGTH);
        String description = PacketLimits.readUtf(buffer, "description", PacketLimits.MAX_DESCRIPTION_LENGTH);
        String iconItemId = PacketLimits.readUtf(buffer, "iconItemId", PacketLimits.MAX_RESOURCE_ID_LENGTH);
        String colorHex = PacketLimits.readUtf(buffer, "colorHex", PacketLimits.MAX_COLOR_LENGTH);
        int durationMs = PacketLimits.readBoundedInt(buffer, "durationMs", PacketLimits.MAX_WARNING_DURATION_MS);
        return new StageUnlockedPacket(displayName, description, iconItemId, colorHex, durationMs);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // The supplier-of-a-runnable shape lets DistExecutor reference ClientPacketBridge only
            // when running on the client, so on a dedicated server the queued work does nothing.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketBridge.handleStageUnlocked(displayName, description, iconItemId, colorHex, durationMs);
            });
        });
        // The packet is marked handled at once, before the queued work runs, so Forge does not
        // treat it as unhandled.
        context.setPacketHandled(true);
    }
}

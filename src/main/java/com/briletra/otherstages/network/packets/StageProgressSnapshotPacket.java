/*
 * Carries per-stage progress entries from server to client, the reply built by
 * RequestStageProgressPacket. Each entry is written as a fixed sequence of bounded strings and
 * booleans, followed by a counted list of hint lines, and decode reads back the same sequence.
 * Adding or moving a field therefore means changing encode, decode and the record together. Entry
 * and hint counts are capped at MAX_PROGRESS_ENTRIES and MAX_HINT_COUNT on write and checked
 * against the same limits on read, and the decoded list goes to ClientPacketBridge on the client.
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

public class StageProgressSnapshotPacket {
    private final List<StageProgressEntry> entries;

    public StageProgressSnapshotPacket(List<StageProgressEntry> entries) {
        // Entries are copied into an immutable list, and null becomes an empty list.
        this.entries = entries != null ? List.copyOf(entries) : List.of();
    }

    public void encode(FriendlyByteBuf buffer) {
        // Entries beyond the cap are dropped rather than failing: if the cap were 64, a list of 70
        // stages would send the first 64.
        int count = Math.min(entries.size(), PacketLimits.MAX_PROGRESS_ENTRIES);
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            StageProgressEntry entry = entries.get(i);
            // Each string has its own limit, and decode applies the same limit to the same field
            // at the same position.
            PacketLimits.writeUtf(buffer, entry.stageId(), PacketLimits.MAX_STAGE_ID_LENGTH);
            PacketLimits.writeUtf(buffer, entry.displayName(), PacketLimits.MAX_NAME_LENGTH);
            PacketLimits.writeUtf(buffer, entry.description(), PacketLimits.MAX_DESCRIPTION_LENGTH);
            PacketLimits.writeUtf(buffer, entry.iconItemId(), PacketLimits.MAX_RESOURCE_ID_LENGTH);
            PacketLimits.writeUtf(buffer, entry.colorHex(), PacketLimits.MAX_COLOR_LENGTH);
            // The booleans sit between the strings in a fixed order: unlocked and current here,
            // and the previous stage's unlocked flag after its name.
            buffer.writeBoolean(entry.unlocked());
            buffer.writeBoolean(entry.current());
            PacketLimits.writeUtf(buffer, entry.previousStageDisplayName(), PacketLimits.MAX_NAME_LENGTH);
            buffer.writeBoolean(entry.previousStageUnlocked());
            List<String> hints = entry.hintLines();
            // The hint count and the loop stop at the same cap, keeping the count in step with the
            // strings that follow.
            buffer.m_130130_(Math.min(hints.size(), PacketLimits.MAX_HINT_COUNT));
            for (int j = 0; j < hints.size() && j < PacketLimits.MAX_HINT_COUNT; j++) {
                PacketLimits.writeUtf(buffer, hints.get(j), PacketLimits.MAX_HINT_LENGTH);
            }
        }
    }

    public static StageProgressSnapshotPacket decode(FriendlyByteBuf buffer) {
        // The list is sized only after the count has been checked against MAX_PROGRESS_ENTRIES.
        int count = PacketLimits.readBoundedVarInt(buffer, "entries", PacketLimits.MAX_PROGRESS_ENTRIES);
        List<StageProgressEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String stageId = PacketLimits.readUtf(buffer, "stageId", PacketLimits.MAX_STAGE_ID_LENGTH);
            String displayName = PacketLimits.readUtf(buffer, "displayName", PacketLimits.MAX_NAME_LENGTH);
            String description = PacketLimits.readUtf(buffer, "description", PacketLimits.MAX_DESCRIPTION_LENGTH);
            String iconItemId = PacketLimits.readUtf(buffer, "iconItemId", PacketLimits.MAX_RESOURCE_ID_LENGTH);
            String colorHex = PacketLimits.readUtf(buffer, "colorHex", PacketLimits.MAX_COLOR_LENGTH);
            boolean unlocked = buffer.readBoolean();
            boolean current = buffer.readBoolean();
            String previousStageDisplayName = PacketLimits.readUtf(buffer, "previousStageDisplayName", PacketLimits.MAX_NAME_LENGTH);
            boolean previousStageUnlocked = buffer.readBoolean();
            // Each entry carries its own hint count, bounded by MAX_HINT_COUNT independently of
            // the other entries.
            int hintCount = PacketLimits.readBoundedVarInt(buffer, "hintLines", PacketLimits.MAX_HINT_COUNT);
            List<String> hintLines = new ArrayList<>(hintCount);
            for (int j = 0; j < hintCount; j++) {
                hintLines.add(PacketLimits.readUtf(buffer, "hintLine", PacketLimits.MAX_HINT_LENGTH));
            }
            entries.add(new StageProgressEntry(stageId, displayName, description, iconItemId, colorHex,
                    unlocked, current, previousStageDisplayName, previousStageUnlocked, hintLines));
        }
        return new StageProgressSnapshotPacket(entries);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketBridge.handleStageProgressSnapshot(entries);
            });
        });
        context.setPacketHandled(true);
    }

    /**
     * Field order here matches the wire order, and decoded hintLines arrive as a plain ArrayList.
     */
    public record StageProgressEntry(
        String stageId,
        String displayName,
        String description,
        String iconItemId,
        String colorHex,
        boolean unlocked,
        boolean current,
        String previousStageDisplayName,
        boolean previousStageUnlocked,
        List<String> hintLines
    ) {
    }
}

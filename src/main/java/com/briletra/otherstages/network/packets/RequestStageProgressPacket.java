/*
 * Empty client request that the server answers with a StageProgressSnapshotPacket covering every
 * stage for the sender. After a null-sender check and a STAGE_PROGRESS rate-limit check, one entry
 * is built per stage in StageManager's ordered list. Each entry combines the stage definition, the
 * player's stage data and the stage's lowest-ordered previous stage. The list is sent back to the
 * same player through NetworkHandler.
 */
package com.briletra.otherstages.network.packets;

import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageData;
import com.briletra.otherstages.data.StageDefinition;
import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.RequestRateLimiter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestStageProgressPacket {

    public void encode(FriendlyByteBuf buffer) {
    }

    public static RequestStageProgressPacket decode(FriendlyByteBuf buffer) {
        return new RequestStageProgressPacket();
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null && RequestRateLimiter.allow(sender.m_20148_(),
                    RequestRateLimiter.RequestType.STAGE_PROGRESS, sender.m_284548_().m_46467_())) {
                NetworkHandler.sendToPlayer(new StageProgressSnapshotPacket(buildEntries(sender)), sender);
            }
        });
        context.setPacketHandled(true);
    }

    private static List<StageProgressSnapshotPacket.StageProgressEntry> buildEntries(ServerPlayer player) {
        PlayerStageData data = StageManager.getPlayerData(player);
        List<StageProgressSnapshotPacket.StageProgressEntry> entries = new ArrayList<>();
        // Entries keep the order of getOrderedStageDefinitions, and the packet sends them in that
        // order.
        for (StageDefinition stage : StageManager.getOrderedStageDefinitions()) {
            // When there are several previous stages, the lowest order wins and ties go to the
            // name: orders 2 and 1 pick the order-1 stage. With no previous stage, previous is
            // null and the two previous-stage fields become an empty name and false.
            StageDefinition previous = StageManager.getPreviousStages(stage.getName()).stream()
                    .min(Comparator.comparingInt(StageDefinition::getOrder).thenComparing(StageDefinition::getName))
                    .orElse(null);
            entries.add(new StageProgressSnapshotPacket.StageProgressEntry(
                    stage.getName(),
                    stage.getTranslatableDisplayName().getString(),
                    stage.getTranslatableDescription().getString(),
                    stage.getIcon() != null ? stage.getIcon().toString() : "",
                    stage.getColor() != null ? stage.getColor() : "",
                    data.hasStage(stage.getName()),
                    stage.getName().equals(data.getCurrentStage()),
                    previous != null ? previous.getTranslatableDisplayName().getString() : "",
                    previous != null && data.hasStage(previous.getName()),
                    stage.getUnlockHintLines(player)));
        }
        return entries;
    }
}

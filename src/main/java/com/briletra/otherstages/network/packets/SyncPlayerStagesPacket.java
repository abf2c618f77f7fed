/*
 * Sends one player's stage state to the client: their UUID, set of unlocked stages and current
 * stage. The server-side constructor pulls these from StageManager's PlayerStageData. encode
 * writes the UUID, a capped count, the stage ids and then the current stage, and decode reads them
 * back in that order. On the client, handle passes the player id and unlocked stages to
 * ClientPacketBridge on the main thread.
 */
package com.briletra.otherstages.network.packets;

import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageData;
import com.briletra.otherstages.network.ClientPacketBridge;
import com.briletra.otherstages.network.PacketLimits;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Пакет для синхронизации данных о стадиях конкретного игрока.
 */
public class SyncPlayerStagesPacket {
    private final UUID playerId;
    private final Set<String> unlockedStages;
    private final String currentStage;
    
    /**
     * Takes the player's data from StageManager at construction time, not at encode time.
     */
    public SyncPlayerStagesPacket(ServerPlayer player) {
        PlayerStageData data = StageManager.getPlayerData(player);
        this.playerId = player.m_20148_();
        this.unlockedStages = data.getUnlockedStages();
        this.currentStage = data.getCurrentStage();
    }
    
    public SyncPlayerStagesPacket(UUID playerId, Set<String> unlockedStages, String currentStage) {
        this.playerId = playerId;
        this.unlockedStages = unlockedStages;
        this.currentStage = currentStage;
    }
    
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(playerId);

        // The count is clipped to MAX_STAGE_COUNT, and the loop stops after that many strings, so
        // the count matches what follows; set iteration order decides which stages are dropped.
        buffer.writeInt(Math.min(unlockedStages.size(), PacketLimits.MAX_STAGE_COUNT));
        int written = 0;
        for (String stage : unlockedStages) {
            // The post-increment tests the count before this stage. With a bound of 2, the stages
            // seen at written 0 and 1 are sent, and the third breaks.
            if (written++ >= PacketLimits.MAX_STAGE_COUNT) {
                break;
            }
            PacketLimits.writeUtf(buffer, stage, PacketLimits.MAX_STAGE_ID_LENGTH);
        }

        // Decoded last; an empty string here comes back as null.
        PacketLimits.writeUtf(buffer, currentStage, PacketLimits.MAX_STAGE_ID_LENGTH);
    }
    
    public static SyncPlayerStagesPacket decode(FriendlyByteBuf buffer) {
        UUID playerId = buffer.m_130259_();

        // Must stay an int read to match writeInt in encode.
        int size = PacketLimits.readBoundedInt(buffer, "unlockedStages", PacketLimits.MAX_STAGE_COUNT);
        // A HashSet merges duplicate ids, so the result can hold fewer than size entries.
        Set<String> unlockedStages = new HashSet<>();
        for (int i = 0; i < size; i++) {
            unlockedStages.add(PacketLimits.readUtf(buffer, "stage", PacketLimits.MAX_STAGE_ID_LENGTH));
        }

        String currentStage = PacketLimits.readUtf(buffer, "currentStage", PacketLimits.MAX_STAGE_ID_LENGTH);
        if (currentStage.isEmpty()) {
            currentStage = null;
        }

        return new SyncPlayerStagesPacket(playerId, unlockedStages, currentStage);
    }
    
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // Обрабатываем пакет на клиенте
                ClientPacketBridge.handleSyncPlayerStages(playerId, unlockedStages);
            });
        });
        context.setPacketHandled(true);
    }
}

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

/**
 * Пакет для отправки предупреждения о структуре
 */
public class StructureWarningPacket {
    private final String structureName;
    private final String requiredStage;
    private final List<String> unlockHints;
    private final int remainingSeconds;
    private final boolean showWarning;
    private final boolean isAccessDenied;
    
    public StructureWarningPacket(String structureName, String requiredStage, List<String> unlockHints, int remainingSeconds) {
        this.structureName = structureName;
        this.requiredStage = requiredStage;
        this.unlockHints = unlockHints != null ? List.copyOf(unlockHints) : List.of();
        this.remainingSeconds = remainingSeconds;
        this.showWarning = true;
        this.isAccessDenied = false;
    }
    
    public StructureWarningPacket(String structureName, String requiredStage, List<String> unlockHints, int remainingSeconds, boolean isAccessDenied) {
        this.structureName = structureName;
        this.requiredStage = requiredStage;
        this.unlockHints = unlockHints != null ? List.copyOf(unlockHints) : List.of();
        this.remainingSeconds = remainingSeconds;
        this.showWarning = true;
        this.isAccessDenied = isAccessDenied;
    }

    public StructureWarningPacket() {
        this.structureName = "";
        this.requiredStage = "";
        this.unlockHints = List.of();
        this.remainingSeconds = 0;
        this.showWarning = false;
        this.isAccessDenied = false;
    }
    
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(showWarning);
        
        if (showWarning) {
            PacketLimits.writeUtf(buffer, structureName, 256);
            PacketLimits.writeUtf(buffer, requiredStage, 256);
            
            buffer.m_130130_(Math.min(unlockHints.size(), 32));
            for (int i = 0; i < unlockHints.size() && i < 32; i++) {
                PacketLimits.writeUtf(buffer, unlockHints.get(i), 512);
            }
            
            buffer.writeInt(remainingSeconds);
            buffer.writeBoolean(isAccessDenied);
        }
    }
    
    public static StructureWarningPacket decode(FriendlyByteBuf buffer) {
        boolean showWarning = buffer.readBoolean();
        
        if (showWarning) {
            String structureName = PacketLimits.readUtf(buffer, "structureName", 256);
            String requiredStage = PacketLimits.readUtf(buffer, "requiredStage", 256);

            int hintsSize = PacketLimits.readBoundedVarInt(buffer, "unlockHints", 32);
            List<String> unlockHints = new ArrayList<>(hintsSize);
            
            for (int i = 0; i < hintsSize; i++) {
                unlockHints.add(PacketLimits.readUtf(buffer, "unlockHint", 512));
            }

            int remainingSeconds = PacketLimits.readBoundedInt(buffer, "remainingSeconds", 3600);
            boolean isAccessDenied = buffer.readBoolean();

            return new StructureWarningPacket(structureName, requiredStage, unlockHints, remainingSeconds, isAccessDenied);
        }
        
        return new StructureWarningPacket();
    }
    
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // Обрабатываем пакет на клиенте
                ClientPacketBridge.handleStructureWarning(
                    structureName,
                    requiredStage,
                    unlockHints,
                    remainingSeconds,
                    isAccessDenied,
                    showWarning
                );
            });
        });
        context.setPacketHandled(true);
    }
    
    // Геттеры
    public String getStructureName() { return structureName; }
    public String getRequiredStage() { return requiredStage; }
    public List<String> getUnlockHints() { return unlockHints; }
    public int getRemainingSeconds() { return remainingSeconds; }
    public boolean isShowWarning() { return showWarning; }
    public boolean isAccessDenied() { return isAccessDenied; }
}

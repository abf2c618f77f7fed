/*
 * Carries a structure-access warning to the client. The fields are fixed at construction. encode
 * writes them to a FriendlyByteBuf, decode rebuilds a packet from the same field order, and handle
 * forwards every field to ClientPacketBridge on the client's main thread. A leading boolean
 * decides whether any further fields follow. The no-argument constructor sets that boolean false,
 * so only the boolean itself is sent. Hint count and string lengths are capped through
 * PacketLimits on both write and read.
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

/**
 * Пакет для отправки предупреждения о структуре
 */
public class StructureWarningPacket {
    private final String structureName;
    private final String requiredStage;
    /**
     * Holds a List.copyOf or List.of result, so later changes to the caller's list don't reach the
     * packet, and the list can't be modified; List.copyOf throws on a null element.
     */
    private final List<String> unlockHints;
    private final int remainingSeconds;
    /**
     * False only when the no-argument constructor was used; when false, encode writes nothing
     * after this flag.
     */
    private final boolean showWarning;
    private final boolean isAccessDenied;
    
    /**
     * Builds a shown warning with isAccessDenied false; a null hint list becomes empty.
     */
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

    /**
     * Builds the "no warning" packet; its empty strings and zero never reach the wire because
     * encode stops after the false flag.
     */
    public StructureWarningPacket() {
        this.structureName = "";
        this.requiredStage = "";
        this.unlockHints = List.of();
        this.remainingSeconds = 0;
        this.showWarning = false;
        this.isAccessDenied = false;
    }
    
    public void encode(FriendlyByteBuf buffer) {
        // Written first because decode reads it first to choose between the full layout and the
        // empty packet.
        buffer.writeBoolean(showWarning);
        
        if (showWarning) {
            PacketLimits.writeUtf(buffer, structureName, PacketLimits.MAX_NAME_LENGTH);
            PacketLimits.writeUtf(buffer, requiredStage, PacketLimits.MAX_NAME_LENGTH);
            
            // The count is clipped to MAX_HINT_COUNT, and the loop below stops at the same bound,
            // so the count always matches the strings that follow. For example, with a bound of 5
            // and 8 hints, the count is 5 and the last 3 hints are dropped.
            buffer.m_130130_(Math.min(unlockHints.size(), PacketLimits.MAX_HINT_COUNT));
            for (int i = 0; i < unlockHints.size() && i < PacketLimits.MAX_HINT_COUNT; i++) {
                PacketLimits.writeUtf(buffer, unlockHints.get(i), PacketLimits.MAX_HINT_LENGTH);
            }
            
            // These two fields must stay last and in this order to match decode.
            buffer.writeInt(remainingSeconds);
            buffer.writeBoolean(isAccessDenied);
        }
    }
    
    public static StructureWarningPacket decode(FriendlyByteBuf buffer) {
        boolean showWarning = buffer.readBoolean();
        
        // False means the sender used the no-argument constructor, and nothing more of this packet
        // is in the buffer.
        if (showWarning) {
            String structureName = PacketLimits.readUtf(buffer, "structureName", PacketLimits.MAX_NAME_LENGTH);
            String requiredStage = PacketLimits.readUtf(buffer, "requiredStage", PacketLimits.MAX_NAME_LENGTH);

            // The count passes through PacketLimits with MAX_HINT_COUNT as its bound before it
            // sizes the list.
            int hintsSize = PacketLimits.readBoundedVarInt(buffer, "unlockHints", PacketLimits.MAX_HINT_COUNT);
            List<String> unlockHints = new ArrayList<>(hintsSize);
            
            for (int i = 0; i < hintsSize; i++) {
                unlockHints.add(PacketLimits.readUtf(buffer, "unlockHint", PacketLimits.MAX_HINT_LENGTH));
            }

            // Bounded by MAX_WARNING_SECONDS only on read; encode writes the value as is.
            int remainingSeconds = PacketLimits.readBoundedInt(buffer, "remainingSeconds", PacketLimits.MAX_WARNING_SECONDS);
            boolean isAccessDenied = buffer.readBoolean();

            return new StructureWarningPacket(structureName, requiredStage, unlockHints, remainingSeconds, isAccessDenied);
        }
        
        return new StructureWarningPacket();
    }
    
    /**
     * Queues the work onto the main thread and runs it only on the client dist. The packet is
     * marked handled as soon as the work is queued, not after it runs.
     */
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

package com.briletra.otherstages.network;

import com.briletra.otherstages.network.packets.BoundaryWindowSnapshotPacket;
import com.briletra.otherstages.network.packets.StageProgressSnapshotPacket;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Static hooks that let the packet handlers pass decoded data to client-side code. Each hook
 * starts as a no-op, so a packet that arrives before its handler is registered is dropped quietly.
 */
public final class ClientPacketBridge {
    private static SyncPlayerStagesHandler syncPlayerStagesHandler = (playerId, unlockedStages) -> {
    };
    private static StageUnlockedHandler stageUnlockedHandler = (displayName, description, iconItemId, colorHex, durationMs) -> {
    };
    private static StageProgressSnapshotHandler stageProgressSnapshotHandler = entries -> {
    };
    private static StructureWarningHandler structureWarningHandler = (structureName, requiredStage, unlockHints, remainingSeconds, isAccessDenied, showWarning) -> {
    };
    private static DimensionWarningHandler dimensionWarningHandler = (dimensionName, requiredStage, unlockHints, duration, isTeleported, showWarning) -> {
    };
    private static BiomeWarningHandler biomeWarningHandler = (biomeName, requiredStage, unlockHints, duration, showWarning) -> {
    };
    private static RestrictionRevisionHandler restrictionRevisionHandler = revision -> {
    };
    private static BoundaryWindowSnapshotHandler boundaryWindowSnapshotHandler = (revision, dimension, boxes) -> {
    };

    private ClientPacketBridge() {
    }

    /**
     * Passing null puts back a no-op. The handle methods can therefore call the field without a
     * null check.
     */
    public static void setSyncPlayerStagesHandler(SyncPlayerStagesHandler handler) {
        syncPlayerStagesHandler = handler != null ? handler : (playerId, unlockedStages) -> {};
    }

    public static void setStageUnlockedHandler(StageUnlockedHandler handler) {
        stageUnlockedHandler = handler != null
                ? handler
                : (displayName, description, iconItemId, colorHex, durationMs) -> {};
    }

    public static void setStageProgressSnapshotHandler(StageProgressSnapshotHandler handler) {
        stageProgressSnapshotHandler = handler != null ? handler : entries -> {};
    }

    public static void setStructureWarningHandler(StructureWarningHandler handler) {
        structureWarningHandler = handler != null
                ? handler
                : (structureName, requiredStage, unlockHints, remainingSeconds, isAccessDenied, showWarning) -> {};
    }

    public static void setDimensionWarningHandler(DimensionWarningHandler handler) {
        dimensionWarningHandler = handler != null
                ? handler
                : (dimensionName, requiredStage, unlockHints, duration, isTeleported, showWarning) -> {};
    }

    public static void setBiomeWarningHandler(BiomeWarningHandler handler) {
        biomeWarningHandler = handler != null
                ? handler
                : (biomeName, requiredStage, unlockHints, duration, showWarning) -> {};
    }

    public static void setRestrictionRevisionHandler(RestrictionRevisionHandler handler) {
        restrictionRevisionHandler = handler != null ? handler : revision -> {};
    }

    public static void setBoundaryWindowSnapshotHandler(BoundaryWindowSnapshotHandler handler) {
        boundaryWindowSnapshotHandler = handler != null ? handler : (revision, dimension, boxes) -> {};
    }

    /**
     * Each handleX method forwards its arguments unchanged to the current handler. Validation and
     * thread switching are done earlier, by the packet decoder and the channel registration.
     */
    public static void handleSyncPlayerStages(UUID playerId, Set<String> unlockedStages) {
        syncPlayerStagesHandler.handle(playerId, unlockedStages);
    }

    public static void handleStageUnlocked(
            String displayName,
            String description,
            String iconItemId,
            String colorHex,
            int durationMs
    ) {
        stageUnlockedHandler.handle(displayName, description, iconItemId, colorHex, durationMs);
    }

    public static void handleStageProgressSnapshot(List<StageProgressSnapshotPacket.StageProgressEntry> entries) {
        stageProgressSnapshotHandler.handle(entries);
    }

    /**
     * remainingSeconds is bounded by PacketLimits.MAX_WARNING_SECONDS only if the packet reads it
     * through readBoundedInt or readBoundedVarInt.
     */
    public static void handleStructureWarning(
            String structureName,
            String requiredStage,
            List<String> unlockHints,
            int remainingSeconds,
            boolean isAccessDenied,
            boolean showWarning
    ) {
        structureWarningHandler.handle(structureName, requiredStage, unlockHints, remainingSeconds, isAccessDenied, showWarning);
    }

    public static void handleDimensionWarning(
            String dimensionName,
            String requiredStage,
            List<String> unlockHints,
            int duration,
            boolean isTeleported,
            boolean showWarning
    ) {
        dimensionWarningHandler.handle(dimensionName, requiredStage, unlockHints, duration, isTeleported, showWarning);
    }

    public static void handleBiomeWarning(
            String biomeName,
            String requiredStage,
            List<String> unlockHints,
            int duration,
            boolean showWarning
    ) {
        biomeWarningHandler.handle(biomeName, requiredStage, unlockHints, duration, showWarning);
    }

    public static void handleRestrictionRevision(long revision) {
        restrictionRevisionHandler.handle(revision);
    }

    /**
     * boxes is the whole window for this dimension at this revision, not a change. The handler is
     * expected to replace its state rather than merge into it.
     */
    public static void handleBoundaryWindowSnapshot(
            long revision,
            ResourceLocation dimension,
            List<BoundaryWindowSnapshotPacket.BoundaryBox> boxes
    ) {
        boundaryWindowSnapshotHandler.handle(revision, dimension, boxes);
    }

    /**
     * Each interface lists its parameters in the same order as its handleX method. If you reorder
     * parameters, you must change both places and every lambda that implements them.
     */
    @FunctionalInterface
    public interface SyncPlayerStagesHandler {
        void handle(UUID playerId, Set<String> unlockedStages);
    }

    @FunctionalInterface
    public interface StageUnlockedHandler {
        void handle(String displayName, String description, String iconItemId, String colorHex, int durationMs);
    }

    @FunctionalInterface
    public interface StageProgressSnapshotHandler {
        void handle(List<StageProgressSnapshotPacket.StageProgressEntry> entries);
    }

    @FunctionalInterface
    public interface StructureWarningHandler {
        void handle(String structureName, String requiredStage, List<String> unlockHints, int remainingSeconds, boolean isAccessDenied, boolean showWarning);
    }

    @FunctionalInterface
    public interface DimensionWarningHandler {
        void handle(String dimensionName, String requiredStage, List<String> unlockHints, int duration, boolean isTeleported, boolean showWarning);
    }

    @FunctionalInterface
    public interface BiomeWarningHandler {
        void handle(String biomeName, String requiredStage, List<String> unlockHints, int duration, boolean showWarning);
    }

    @FunctionalInterface
    public interface RestrictionRevisionHandler {
        void handle(long revision);
    }

    @FunctionalInterface
    public interface BoundaryWindowSnapshotHandler {
        void handle(
                long revision,
                ResourceLocation dimension,
                List<BoundaryWindowSnapshotPacket.BoundaryBox> boxes
        );
    }
}

/*
 * Connects incoming network messages to client-side effects. During client setup it installs one
 * handler per message type on ClientPacketBridge and a collision provider on ClientBoundaryBridge.
 * Each handler then forwards its payload to the matching client state, screen or warning overlay.
 * Stage syncs update the stored stages for the local entity, clear cached results when the stages
 * change, and notify the recipe viewer handler.
 */
package com.briletra.otherstages.client;

import com.briletra.otherstages.client.boundary.ClientBoundaryProvider;
import com.briletra.otherstages.client.boundary.ClientRestrictionState;
import com.briletra.otherstages.client.events.ClientRecipeViewerHandler;
import com.briletra.otherstages.client.gui.BiomeWarningOverlay;
import com.briletra.otherstages.client.gui.DimensionWarningOverlay;
import com.briletra.otherstages.client.gui.StageProgressScreen;
import com.briletra.otherstages.client.gui.StageUnlockedOverlay;
import com.briletra.otherstages.client.gui.StructureWarningOverlay;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.clientbridge.ClientBoundaryBridge;
import com.briletra.otherstages.data.PlayerStageData;
import com.briletra.otherstages.network.ClientPacketBridge;
import com.briletra.otherstages.network.packets.BoundaryWindowSnapshotPacket;
import com.briletra.otherstages.network.packets.StageProgressSnapshotPacket;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        ClientPacketBridge.setSyncPlayerStagesHandler(ClientPacketHandlers::handleSyncPlayerStages);
        ClientPacketBridge.setStageUnlockedHandler(ClientPacketHandlers::handleStageUnlocked);
        ClientPacketBridge.setStageProgressSnapshotHandler(ClientPacketHandlers::handleStageProgressSnapshot);
        ClientPacketBridge.setStructureWarningHandler(ClientPacketHandlers::handleStructureWarning);
        ClientPacketBridge.setDimensionWarningHandler(ClientPacketHandlers::handleDimensionWarning);
        ClientPacketBridge.setBiomeWarningHandler(ClientPacketHandlers::handleBiomeWarning);
        ClientPacketBridge.setRestrictionRevisionHandler(ClientPacketHandlers::handleRestrictionRevision);
        ClientPacketBridge.setBoundaryWindowSnapshotHandler(ClientPacketHandlers::handleBoundaryWindowSnapshot);
        // This handler belongs to no packet; it lets shared boundary code ask
        // ClientBoundaryProvider for collisions on the client.
        ClientBoundaryBridge.setCollisionHandler(ClientBoundaryProvider::collectCollisions);
    }

    public static void handleSyncPlayerStages(UUID playerId, Set<String> unlockedStages) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Drops the sync when f_91074_ is null or its m_20148_() differs from playerId, so stages
        // are only written for that one entity.
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_20148_().equals(playerId)) {
            return;
        }

        PlayerStageData clientData = StageManager.getPlayerData(minecraft.f_91074_);
        // The change is measured before setUnlockedStages so that old stages are compared with new
        // ones; a check after the set could compare the new stages with themselves.
        Set<String> previousStages = clientData.getUnlockedStages();
        boolean stagesChanged = !previousStages.equals(unlockedStages);
        clientData.setUnlockedStages(unlockedStages);

        // Cached results built from the old stages are cleared only on a real change, so a
        // repeated identical sync keeps the cache.
        if (stagesChanged) {
            StageManager.clearPlayerCache(playerId);
        }
        // In single player the client shares the server's stage data, so a change is not seen here.
        ClientRecipeViewerHandler.onStagesUpdated();
    }

    public static void handleStageUnlocked(String displayName, String description, String iconItemId, String colorHex, int durationMs) {
        StageUnlockedOverlay.queueNotification(displayName, description, iconItemId, colorHex, durationMs);
    }

    /**
     * Refreshes the progress screen in place when it is already open, and otherwise opens a new
     * one with the entries, so a snapshot also acts as the trigger to show the screen. With no
     * f_91074_, nothing happens.
     */
    public static void handleStageProgressSnapshot(List<StageProgressSnapshotPacket.StageProgressEntry> entries) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        if (minecraft.f_91080_ instanceof StageProgressScreen stageProgressScreen) {
            stageProgressScreen.updateEntries(entries);
        } else {
            minecraft.m_91152_(new StageProgressScreen(entries));
        }
    }

    /**
     * Revision numbers and boundary snapshots are passed unchanged to ClientRestrictionState.
     */
    public static void handleRestrictionRevision(long revision) {
        ClientRestrictionState.handleRevision(revision);
    }

    public static void handleBoundaryWindowSnapshot(long revision, ResourceLocation dimension, List<BoundaryWindowSnapshotPacket.BoundaryBox> boxes) {
        ClientRestrictionState.handleBoundaryWindowSnapshot(revision, dimension, boxes);
    }

    /**
     * A false showWarning hides the structure overlay and ignores every other argument. The
     * dimension and biome handlers follow the same rule, though biome warnings carry no teleport
     * or denial flag.
     */
    public static void handleStructureWarning(String structureName, String requiredStage, List<String> unlockHints, int remainingSeconds, boolean isAccessDenied, boolean showWarning) {
        if (showWarning) {
            StructureWarningOverlay.showWarning(structureName, requiredStage, unlockHints, remainingSeconds, isAccessDenied);
        } else {
            StructureWarningOverlay.hideWarning();
        }
    }

    public static void handleDimensionWarning(String dimensionName, String requiredStage, List<String> unlockHints, int duration, boolean isTeleported, boolean showWarning) {
        if (showWarning) {
            DimensionWarningOverlay.showWarning(dimensionName, requiredStage, unlockHints, duration, isTeleported);
        } else {
            DimensionWarningOverlay.hideWarning();
        }
    }

    public static void handleBiomeWarning(String biomeName, String requiredStage, List<String> unlockHints, int duration, boolean showWarning) {
        if (showWarning) {
            BiomeWarningOverlay.showWarning(biomeName, requiredStage, unlockHints, duration);
        } else {
            BiomeWarningOverlay.hideWarning();
        }
    }
}

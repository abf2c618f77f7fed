package com.briletra.otherstages.events;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.access.AccessAction;
import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.packets.DimensionWarningPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DimensionAccessHandler {
    
    private static final Map<UUID, Long> lastWarningTime = new ConcurrentHashMap<>();
    private static final Map<UUID, ResourceLocation> lastBlockedDimension = new ConcurrentHashMap<>();
    /**
     * Applies only while the blocked dimension matches the last one recorded for the player.
     */
    private static final long WARNING_COOLDOWN = 3000; // 3 seconds cooldown for continuous flow
    /**
     * Milliseconds. Used only when WARNING_DURATION is 0 and the player is no longer in the
     * blocked dimension.
     */
    private static final int TRANSITION_WARNING_FALLBACK_MS = 5000;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerChangeDimension(EntityTravelToDimensionEvent event) {
        // Entities other than server players are never cancelled by this handler.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Skip if stage mode disabled
            if (!ConfigManager.ENABLE_STAGE_MODE.get()) {
                return;
            }
            
            ResourceKey<Level> targetDimension = event.getDimension();
            ResourceLocation dimensionId = targetDimension.m_135782_();
            AccessDecision decision = ZoneAccessService.evaluateDimension(player, dimensionId, AccessAction.TELEPORT);
            
            if (!decision.allowed()) {
                // Cancel the dimension change
                event.setCanceled(true);

                // Send warning message with unlock hints (transition mode)
                String requiredStage = decision.primaryRequirement();
                sendResponsiveDimensionWarning(player, dimensionId, requiredStage, false);

                if (ConfigManager.isDebugLoggingEnabled()) {
                    OtherStagesMod.LOGGER.info(
                        "Blocked player {} from entering dimension {} - requires stage: {}",
                        player.m_5446_().getString(),
                        dimensionId,
                        requiredStage
                    );
                }
            }
        }
    }
    
    /**
     * Handle player login - check if they're in a restricted dimension
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Skip if stage mode disabled
            if (!ConfigManager.ENABLE_STAGE_MODE.get()) {
                return;
            }
            
            // Get current dimension the player logged into
            ResourceLocation currentDimension = player.m_9236_().m_46472_().m_135782_();
            // REMAIN is evaluated here, whereas travel attempts use TELEPORT, so the two checks
            // can disagree for the same dimension.
            AccessDecision decision = ZoneAccessService.evaluateDimension(player, currentDimension, AccessAction.REMAIN);

            if (!decision.allowed()) {
                // Player logged into a restricted dimension
                // Try to teleport to safety if configured
                if (ConfigManager.TELEPORT_ON_INVALID_DIMENSION.get()) {
                    // The teleport runs before the warning, so the duration check sees the
                    // player's new dimension when it succeeded. The isTeleported flag passed below
                    // reflects the config setting, not whether the teleport worked.
                    teleportToSafeDimension(player);
                }

                // Show warning with unlock hints
                String requiredStage = decision.primaryRequirement();
                sendResponsiveDimensionWarning(player, currentDimension, requiredStage, ConfigManager.TELEPORT_ON_INVALID_DIMENSION.get());
            }
        }
    }
    
    /**
     * Send warning message to player about blocked dimension
     * Uses cooldown to prevent spam during continuous flow
     * A configured duration of 0 is replaced by a fallback once the player is outside the dimension
     */
    private static void sendResponsiveDimensionWarning(ServerPlayer player, ResourceLocation dimensionId, String requiredStage, boolean isTeleported) {
        // Skip if warnings disabled
        if (!ConfigManager.ENABLE_WARNINGS.get()) {
            return;
        }
        
        UUID playerId = player.m_20148_();
        long currentTime = System.currentTimeMillis();
        
        // Check cooldown - use WARNING_COOLDOWN for continuous updates
        Long lastTime = lastWarningTime.get(playerId);
        ResourceLocation lastDimension = lastBlockedDimension.get(playerId);
        
        // Skip if still in cooldown for same dimension
        if (lastTime != null && (currentTime - lastTime) < WARNING_COOLDOWN && dimensionId.equals(lastDimension)) {
            return;
        }
        
        lastWarningTime.put(playerId, currentTime);
        // Both records are written before the packet is built. A failed send still starts the
        // cooldown.
        lastBlockedDimension.put(playerId, dimensionId);
        
        // Get dimension-specific unlock hints
        String dimensionName = formatDimensionName(dimensionId);
        List<String> unlockHints = StageManager.getUnlockHintStringsForDimension(player, dimensionId);
        
        // Get effective duration from config
        int durationMs = ConfigManager.WARNING_DURATION.get();
        boolean stillInRestrictedDimension = player.m_9236_().m_46472_().m_135782_().equals(dimensionId);
        // Example: configured 0 with the player outside the dimension gives 5000. Configured 0
        // with the player still inside stays 0. Configured 8000 stays 8000.
        if (durationMs == 0 && !stillInRestrictedDimension) {
            durationMs = TRANSITION_WARNING_FALLBACK_MS;
        }
        
        // Send packet with unlock hints and duration
        DimensionWarningPacket packet = new DimensionWarningPacket(
            dimensionName, requiredStage != null ? requiredStage : "", 
            unlockHints, isTeleported, durationMs);
        NetworkHandler.sendToPlayer(packet, player);
    }
    
    /**
     * Teleport player to a safe dimension (overworld) when logging into restricted dimension
     */
    private static void teleportToSafeDimension(ServerPlayer player) {
        try {
            ServerLevel overworld = player.f_8924_.m_129880_(Level.f_46428_);
            // When the lookup returns null, nothing happens and nothing is logged.
            if (overworld != null) {
                // Try to get player's respawn point first, otherwise use world spawn
                BlockPos spawnPos = overworld.m_220360_();
                
                // If player has a respawn point in overworld, use that
                if (player.m_8961_() != null && 
                    player.m_8963_().equals(Level.f_46428_)) {
                    spawnPos = player.m_8961_();
                }
                
                // Adding 0.5 centres the player on the block in X and Z. The Y value is used
                // unchanged.
                player.m_8999_(overworld, 
                    spawnPos.m_123341_() + 0.5, 
                    spawnPos.m_123342_(), 
                    spawnPos.m_123343_() + 0.5,
                    player.m_146908_(), 
                    player.m_146909_());
                
                if (ConfigManager.isDebugLoggingEnabled()) {
                    OtherStagesMod.LOGGER.info("Teleported player {} to safety from restricted dimension", 
                        player.m_5446_().getString());
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged. Login handling continues, and the warning is
            // still sent.
            OtherStagesMod.LOGGER.error("Failed to teleport player {} to safety: {}", 
                player.m_5446_().getString(), e.getMessage());
        }
    }
    
    /**
     * Format dimension ResourceLocation to readable name
     * Example: minecraft:the_nether -> The Nether
     */
    private static String formatDimensionName(ResourceLocation dimensionId) {
        // Only the path is used, so the namespace never affects the key or the name.
        String path = dimensionId.m_135815_();
        
        // Try to get translation
        String translationKey = "otherstages.dimension." + path;
        Component translated = 
            Component.m_237115_(translationKey);
        
        if (!translated.getString().equals(translationKey)) {
            return translated.getString();
        }
        
        // Simple capitalization
        StringBuilder name = new StringBuilder(path.length());
        int segmentStart = 0;
        // Same splitting as the biome names: "the_nether" -> "The Nether", "a__b_" -> "A B", "" ->
        // "".
        for (int i = 0; i <= path.length(); i++) {
            boolean atEnd = i == path.length();
            char c = atEnd ? '_' : path.charAt(i);
            if (atEnd || c == '_') {
                if (i > segmentStart) {
                    if (name.length() > 0) {
                        name.append(' ');
                    }
                    String segment = path.substring(segmentStart, i);
                    name.append(Character.toUpperCase(segment.charAt(0)));
                    if (segment.length() > 1) {
                        name.append(segment.substring(1).toLowerCase());
                    }
                }
                segmentStart = i + 1;
            }
        }
        return name.toString();
    }
    
    /**
     * Clean up when player logs out
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        // After a rejoin the first blocked attempt warns immediately, whatever dimension was
        // recorded before.
        lastWarningTime.remove(playerId);
        lastBlockedDimension.remove(playerId);
    }
}

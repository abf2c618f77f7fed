/*
 * On the server, checks whether each player may remain in the biome they stand in, at the end of
 * every player tick, on login and after a dimension change. All three paths run
 * enforceBiomeAccess, which asks ZoneAccessService with the REMAIN action. A denial sends a
 * BiomeWarningPacket, at most once per 3000 ms per player, and records the biome in
 * lastBlockedBiome. The next allowed check, or one with the feature switched off, sends a single
 * empty packet and drops that record. Both UUID-keyed maps are shared static state, emptied per
 * player on logout and all at once by resetRuntimeState.
 */
package com.briletra.otherstages.events;

import com.briletra.otherstages.access.AccessAction;
import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.packets.BiomeWarningPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BiomeAccessHandler {
    
    /**
     * Holds the time in milliseconds of the last warning actually sent, not of the last denial, so
     * a denial inside the cooldown leaves it unchanged.
     */
    private static final Map<UUID, Long> lastDeniedTime = new ConcurrentHashMap<>();
    /**
     * Only the presence of an entry is read here: it marks that the player was last seen in a
     * blocked biome.
     */
    private static final Map<UUID, ResourceLocation> lastBlockedBiome = new ConcurrentHashMap<>();
    private static final long WARNING_COOLDOWN = 3000;
    
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only check on server side and at end of tick to be efficient
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        
        // Players that are not ServerPlayer are skipped because enforcement and packet sending
        // both take a ServerPlayer.
        if (!(event.player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        
        enforceBiomeAccess(serverPlayer);
    }
    
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }
        
        // Immediate check on login
        enforceBiomeAccess(serverPlayer);
    }
    
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) {
            return;
        }
        
        // Immediate check after dimension change
        enforceBiomeAccess(serverPlayer);
    }
    
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing both entries keeps the maps from growing with departed players, and a returning
        // player's first denial warns at once.
        UUID playerId = event.getEntity().m_20148_();
        lastDeniedTime.remove(playerId);
        lastBlockedBiome.remove(playerId);
    }

    /**
     * Empties state for everyone. Players who had a blocked entry get no empty packet afterwards,
     * because that entry is gone.
     */
    public static void resetRuntimeState() {
        lastDeniedTime.clear();
        lastBlockedBiome.clear();
    }
    
    /**
     * Core biome access enforcement logic
     */
    private static void enforceBiomeAccess(ServerPlayer player) {
        // Skip if dead or removed
        if (player == null || !player.m_6084_() || player.m_213877_()) {
            return;
        }
        
        // Skip if stage mode or biome locking disabled
        if (!ConfigManager.ENABLE_STAGE_MODE.get() || !ConfigManager.ENABLE_BIOME_LOCKING.get()) {
            // Turning the feature off still sends the empty packet once to a player who had a
            // blocked entry, instead of leaving their last warning state in place.
            clearBlockedBiomeState(player);
            return;
        }
        
        // Check if player's biome is allowed
        ResourceLocation biomeId = getCurrentBiomeId(player);
        // A biome without a key, or a lookup that threw, skips the check without touching the
        // maps, so an earlier warning is neither refreshed nor cleared.
        if (biomeId == null) {
            return;
        }

        Holder<Biome> biomeHolder = player.m_9236_().m_204166_(player.m_20183_());
        AccessDecision decision = ZoneAccessService.evaluateBiome(player, biomeHolder, biomeId, AccessAction.REMAIN);
        
        if (decision.allowed()) {
            clearBlockedBiomeState(player);
        } else {
            // Player is in blocked biome - send warning
            sendBiomeWarning(player, biomeId, decision);
            // Recorded even when sendBiomeWarning sent nothing because of the cooldown or disabled
            // warnings, so a later allowed check still sends the empty packet.
            lastBlockedBiome.put(player.m_20148_(), biomeId);
        }
    }
    
    /**
     * Send warning message to player about blocked biome
     * Uses cooldown to prevent spam
     */
    private static void sendBiomeWarning(ServerPlayer player, ResourceLocation biomeId, AccessDecision decision) {
        // Skip if warnings disabled
        if (!ConfigManager.ENABLE_WARNINGS.get()) {
            return;
        }
        
        UUID playerId = player.m_20148_();
        long currentTime = System.currentTimeMillis();
        
        // Check cooldown - use WARNING_COOLDOWN for continuous updates
        Long lastTime = lastDeniedTime.get(playerId);
        // Example: a warning sent at 10000 blocks one at 12999 (2999 < 3000) and allows one at
        // 13000. The cooldown is per player, not per biome, so moving into a second blocked biome
        // within 3 s shows no new name until it runs out.
        if (lastTime != null && currentTime - lastTime < WARNING_COOLDOWN) {
            return; // Still in cooldown
        }
        
        lastDeniedTime.put(playerId, currentTime);
        
        // Get biome-specific unlock hints
        String biomeName = formatBiomeName(biomeId);
        List<String> unlockHints = StageManager.getUnlockHintStringsForBiome(player, biomeId);
        // A null requirement is passed to the packet as an empty string.
        String requiredStage = decision.primaryRequirement();
        
        // Send packet with unlock hints
        BiomeWarningPacket packet = new BiomeWarningPacket(biomeName, requiredStage != null ? requiredStage : "", unlockHints, 0);
        NetworkHandler.sendToPlayer(packet, player);
    }

    private static void clearBlockedBiomeState(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // remove returns the previous entry. The empty packet therefore goes out only on the
        // change from blocked to allowed, not on every allowed tick.
        ResourceLocation previousBlocked = lastBlockedBiome.remove(playerId);
        if (previousBlocked != null) {
            NetworkHandler.sendToPlayer(new BiomeWarningPacket(), player);
        }
    }
    
    /**
     * Get the current biome ID for a player
     */
    private static ResourceLocation getCurrentBiomeId(ServerPlayer player) {
        // Any exception becomes null, which enforceBiomeAccess treats as "skip this check".
        try {
            // Use the player's current position to get the biome
            return player.m_9236_().m_204166_(player.m_20183_())
                .m_203543_()
                .map(ResourceKey::m_135782_)
                .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Format biome ResourceLocation to readable name
     * Example: minecraft:ocean -> Ocean
     */
    private static String formatBiomeName(ResourceLocation biomeId) {
        if (biomeId == null) {
            return "Unknown Biome";
        }
        
        String path = biomeId.m_135815_();
        
        // Try to get translation
        String translationKey = "otherstages.biome." + path;
        Component translated = Component.m_237115_(translationKey);
        
        // If the resolved text equals the key itself, the key is treated as having no translation
        // and a name is built from the path instead.
        if (!translated.getString().equals(translationKey)) {
            return translated.getString();
        }
        
        // Splits on underscores, capitalises the first letter of each segment, lowercases the rest
        // and joins with single spaces. The loop runs one step past the end with a virtual '_' so
        // the last segment is flushed. Example: "dark_forest" gives "Dark Forest".
        // "__snowy__plains" gives "Snowy Plains" because empty segments fail i > segmentStart. An
        // empty path gives "".
        StringBuilder name = new StringBuilder(path.length());
        int segmentStart = 0;
        for (int i = 0; i <= path.length(); i++) {
            boolean atEnd = i == path.length();
            char c = atEnd ? '_' : path.charAt(i);
            if (atEnd || c == '_') {
                if (i > segmentStart) {
                    if (name.length() > 0) {
                        name.append(' ');
                    }
                    String word = path.substring(segmentStart, i);
                    name.append(Character.toUpperCase(word.charAt(0)));
                    if (word.length() > 1) {
                        name.append(word.substring(1).toLowerCase());
                    }
                }
                segmentStart = i + 1;
            }
        }
        
        return name.toString();
    }
}

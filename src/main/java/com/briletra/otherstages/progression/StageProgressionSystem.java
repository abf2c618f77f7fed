package com.briletra.otherstages.progression;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.StageDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * System for handling automatic stage progression based on player advancements and actions.
 */
@Mod.EventBusSubscriber(modid = "otherstages")
public class StageProgressionSystem {
    
    // Cache to avoid recalculating progression for the same player in quick succession
    private static final Map<UUID, Long> lastProgressionCheck = new ConcurrentHashMap<>();
    /**
     * Shared by every cooldown-gated event, so an interaction, a kill and the periodic tick in the
     * same second lead to one check between them. The test is strictly greater-than, so a call
     * exactly 1000 ms later is still skipped.
     */
    private static final long PROGRESSION_CHECK_COOLDOWN = 1000; // 1 second in milliseconds
    private static final int TICK_CHECK_INTERVAL = 20;
    
    /**
     * Handles advancement events to potentially unlock stages.
     */
    @SubscribeEvent
    public static void onPlayerAdvancement(AdvancementEvent event) {
        // Advancements bypass the cooldown and do not stamp it, so a cooldown-gated check right
        // after still runs.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Check if this advancement unlocks any stages
            checkProgression(player);
        }
    }
    
    /**
     * Handles player interaction events to check for progression.
     */
    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Check progression on interactions with cooldown to avoid spam
            checkProgressionWithCooldown(player);
        }
    }
    
    /**
     * Handles entity killed events to check for progression.
     */
    @SubscribeEvent
    public static void onEntityKilled(LivingDeathEvent event) {
        // A null or non-player result fails the instanceof test, so the kill is ignored.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            checkProgressionWithCooldown(player);
        }
    }
    
    /**
     * Handles player join events to check for initial progression
     */
    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Check progression when player joins
            checkProgression(player);
        }
    }
    
    /**
     * Handles player tick events to periodically check for progression.
     * Only runs on server side and every 20 ticks (1 second).
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // This event fires in both phases on both sides. Only the server-side END pass continues,
        // so each tick is considered once.
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()) {
            return;
        }
        
        if (event.player instanceof ServerPlayer player) {
            // Check progression every second (20 ticks)
            if (player.f_19797_ % TICK_CHECK_INTERVAL == 0) {
                // Even when the counter lines up with TICK_CHECK_INTERVAL, the one-second cooldown
                // still decides whether the check runs.
                checkProgressionWithCooldown(player);
            }
        }
    }
    
    /**
     * Cleanup method to remove offline players from cache
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // With the entry removed, a rejoining player's first gated check runs at once, and the map
        // does not keep entries for departed players.
        lastProgressionCheck.remove(event.getEntity().m_20148_());
    }
    
    /**
     * Checks if the player meets the criteria to unlock any stages.
     */
    public static void checkProgression(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        
        // A stage granted earlier in this loop is added to unlockedStages, so a later stage
        // chained on it can unlock in the same pass. A successor listed before its prerequisite
        // waits for the next check.
        List<StageDefinition> allStages = StageManager.getOrderedStageDefinitions();
        // Copied so the loop can add newly granted names without changing the context's
        // collection.
        Set<String> unlockedStages = new HashSet<>(StageManager.createStageContext(player).getStageNames());
        
        for (StageDefinition stage : allStages) {
            // Skip if stage is already unlocked
            if (unlockedStages.contains(stage.getName())) {
                continue;
            }

            ProgressionCondition unlockCondition = stage.getUnlockCondition();
            // Stages without an unlock condition are never granted here. The prerequisite test
            // runs first, so tryComplete is only called when the predecessors are held.
            if (unlockCondition == null || !canAutoUnlockStage(stage, unlockedStages)) {
                continue;
            }

            // Check if player meets the condition to unlock this stage
            if (unlockCondition.tryComplete(player)) {
                // Attempt to grant the stage
                if (StageManager.grantStage(player, stage.getName())) {
                    // Recorded only when grantStage returns true. A refused grant keeps stages
                    // that depend on it locked for the rest of this pass.
                    unlockedStages.add(stage.getName());

                    // Send notification to the player
                    Component stageName = stage.getTranslatableDisplayName().m_6881_().m_130940_(ChatFormatting.GOLD);
                    Component message = Component.m_237110_("otherstages.progression.stage_unlocked", new Object[]{stageName})
                        .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD);
                    
                    serverPlayer.m_213846_(message);
                    
                    // Optionally show description
                        Component description = stage.getTranslatableDescription();
                    // A description that resolves to an empty string is not sent.
                    if (!description.getString().isEmpty()) {
                        serverPlayer.m_213846_(description.m_6881_()
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                    }
                    
                    // Log the progression
                    if (ConfigManager.isDebugLoggingEnabled()) {
                        OtherStagesMod.LOGGER.info("Player {} unlocked stage: {}", 
                            player.m_5446_().getString(), stage.getTranslatableDisplayName().getString());
                    }
                    
                    // Play sound effect
                    player.m_6330_(SoundEvents.f_12275_, SoundSource.MASTER, 0.5f, 1.0f);
                }
            }
        }
    }

    /**
     * Explicit previous stages take priority, and holding any one of them is enough; order is then
     * ignored. Without them, order 1 or lower is always eligible. Otherwise some unlocked stage
     * must have exactly order - 1, so order 3 needs an order-2 stage, and one of order 1 or 4 does
     * not count.
     */
    private static boolean canAutoUnlockStage(StageDefinition stage, Set<String> unlockedStages) {
        Set<StageDefinition> previousStages = StageManager.getPreviousStages(stage.getName());
        if (!previousStages.isEmpty()) {
            for (StageDefinition previousStage : previousStages) {
                if (unlockedStages.contains(previousStage.getName())) {
                    return true;
                }
            }

            return false;
        }

        if (stage.getOrder() <= 1) {
            return true;
        }

        return hasUnlockedStageAtOrder(unlockedStages, stage.getOrder() - 1);
    }

    private static boolean hasUnlockedStageAtOrder(Set<String> unlockedStages, int requiredOrder) {
        if (requiredOrder <= 0) {
            return true;
        }

        for (String unlockedStageName : unlockedStages) {
            // Unlocked names that no longer resolve to a definition are skipped.
            StageDefinition unlockedStage = StageManager.getStage(unlockedStageName);
            if (unlockedStage != null && unlockedStage.getOrder() == requiredOrder) {
                return true;
            }
        }

        return false;
    }
    
    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            checkProgressionWithCooldown(player);
        }
    }

    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            checkProgressionWithCooldown(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            checkProgression(player);
        }
    }
    
    /**
     * Checks if we should attempt progression based on cooldown to prevent spam.
     */
    private static void checkProgressionWithCooldown(Player player) {
        UUID playerId = player.m_20148_();
        long currentTime = System.currentTimeMillis();
        Long lastCheck = lastProgressionCheck.get(playerId);
        
        if (lastCheck == null || currentTime - lastCheck > PROGRESSION_CHECK_COOLDOWN) {
            // The timestamp is stored before the check, so the cooldown starts even if
            // checkProgression throws.
            lastProgressionCheck.put(playerId, currentTime);
            checkProgression(player);
        }
    }
    
    /**
     * Forces a progression check for a player, bypassing the cooldown.
     */
    public static void forceCheckProgression(Player player) {
        // Does not update lastProgressionCheck, so a following gated check is not delayed.
        checkProgression(player);
    }
}

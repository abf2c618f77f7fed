/*
 * Keeps one player's stage progress: the unlocked set, which unlocks were announced, unlock times
 * and a derived current stage. Each change to the unlocked set runs updateCurrentStage, which
 * recomputes the current stage and the PlayerStageContext, and then bumps stateVersion so callers
 * can detect the change. serializeNBT and deserializeNBT use the same keys, and loading rebuilds
 * the derived fields from the stage definitions.
 */
package com.briletra.otherstages.data;

import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public class PlayerStageData {
    private UUID playerId;
    private Set<String> unlockedStages;
    private Set<String> notifiedStages;  // Tracks stages the player has been notified about
    private String currentStage;
    private Map<String, Long> stageUnlockTimes;
    private long lastSync;

    // Performance caches
    private PlayerStageContext cachedContext;
    /**
     * Set when the configured starting stage is added or loaded as granted; removing that stage
     * does not clear it, and setUnlockedStages never sets it.
     */
    private boolean startingStageGranted;

    // Incremented whenever stage data changes
    private long stateVersion;
    
    public PlayerStageData(UUID playerId) {
        this.playerId = playerId;
        this.unlockedStages = new HashSet<>();
        this.notifiedStages = new HashSet<>();
        this.stageUnlockTimes = new HashMap<>();
        this.lastSync = System.currentTimeMillis();
        // The initial context shares the live unlockedStages set and holds the same values
        // updateCurrentStage yields for an empty set.
        this.cachedContext = new PlayerStageContext(unlockedStages, Integer.MIN_VALUE, false);
        this.startingStageGranted = false;
        this.stateVersion = 0;
    }
    
    public boolean addStage(String stageId) {
        // Set.add returns false for a duplicate, so re-adding a held stage leaves its unlock time,
        // the version and the derived state untouched.
        if (unlockedStages.add(stageId)) {
            stageUnlockTimes.put(stageId, System.currentTimeMillis());
            String startingStage = ConfigManager.DEFAULT_STARTING_STAGE.get();
            if (stageId != null && stageId.equals(startingStage)) {
                startingStageGranted = true;
            }
            updateCurrentStage();
            bumpStateVersion();
            return true;
        }
        return false;
    }
    
    public boolean removeStage(String stageId) {
        if (unlockedStages.remove(stageId)) {
            stageUnlockTimes.remove(stageId);
            updateCurrentStage();
            bumpStateVersion();
            return true;
        }
        return false;
    }

    public boolean hasStage(String stageId) {
        return unlockedStages.contains(stageId);
    }

    /**
     * Marks a stage as notified (player has been told about this unlock).
     * @return true if newly marked, false if already notified
     */
    public boolean markStageNotified(String stageId) {
        return notifiedStages.add(stageId);
    }

    /**
     * Check if a player has already been notified about a stage.
     */
    public boolean hasStageBeenNotified(String stageId) {
        return notifiedStages.contains(stageId);
    }

    private void updateCurrentStage() {
        // Update cached context and current stage in a single pass
        int maxOrder = Integer.MIN_VALUE;
        boolean hasOrdered = false;
        String highestStage = null;

        // Stages without a definition are skipped, so hasOrdered is true only if at least one
        // unlocked stage is defined. Only a strictly greater order replaces the leader, so on a
        // tie the first stage in set iteration wins; orders 1, 5, 3 give maxOrder 5 and that
        // stage's name.
        for (String stageId : unlockedStages) {
            StageDefinition stage = StageManager.getStage(stageId);
            if (stage != null) {
                hasOrdered = true;
                int order = stage.getOrder();
                if (order > maxOrder) {
                    maxOrder = order;
                    highestStage = stage.getName();
                }
            }
        }

        // With no defined stage, the current stage falls back to the configured starting stage
        // even if the player does not hold it.
        this.currentStage = highestStage != null ? highestStage : ConfigManager.DEFAULT_STARTING_STAGE.get();
        // A new context is built each time, so one already handed out keeps its old maxOrder while
        // still seeing the same live set.
        this.cachedContext = new PlayerStageContext(unlockedStages, maxOrder, hasOrdered);
    }
    
    // NBT Serialization
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128362_("PlayerId", playerId);
        nbt.m_128359_("CurrentStage", currentStage != null ? currentStage : "");
        nbt.m_128356_("LastSync", lastSync);
        nbt.m_128379_("StartingStageGranted", startingStageGranted);

        // Save unlocked stages
        ListTag stagesTag = new ListTag();
        for (String stage : unlockedStages) {
            stagesTag.add(StringTag.m_129297_(stage));
        }
        nbt.m_128365_("UnlockedStages", stagesTag);

        // Save notified stages
        ListTag notifiedStagesTag = new ListTag();
        for (String stage : notifiedStages) {
            notifiedStagesTag.add(StringTag.m_129297_(stage));
        }
        nbt.m_128365_("NotifiedStages", notifiedStagesTag);

        // Save unlock times
        CompoundTag timesTag = new CompoundTag();
        for (Map.Entry<String, Long> entry : stageUnlockTimes.entrySet()) {
            timesTag.m_128356_(entry.getKey(), entry.getValue());
        }
        nbt.m_128365_("UnlockTimes", timesTag);
        
        return nbt;
    }
    
    public void deserializeNBT(CompoundTag nbt) {
        this.playerId = nbt.m_128342_("PlayerId");
        // This value is provisional, because updateCurrentStage below overwrites it from the
        // loaded stages.
        this.currentStage = nbt.m_128461_("CurrentStage");
        this.lastSync = nbt.m_128454_("LastSync");
        this.startingStageGranted = nbt.m_128471_("StartingStageGranted");
        
        // Load unlocked stages
        unlockedStages.clear();
        ListTag stagesTag = nbt.m_128437_("UnlockedStages", 8);
        for (Tag tag : stagesTag) {
            unlockedStages.add(tag.m_7916_());
        }

        // Load notified stages
        notifiedStages.clear();
        ListTag notifiedStagesTag = nbt.m_128437_("NotifiedStages", 8);
        for (Tag tag : notifiedStagesTag) {
            notifiedStages.add(tag.m_7916_());
        }

        // Load unlock times
        stageUnlockTimes.clear();
        CompoundTag timesTag = nbt.m_128469_("UnlockTimes");
        for (String key : timesTag.m_128431_()) {
            stageUnlockTimes.put(key, timesTag.m_128454_(key));
        }
        
        // Update current stage
        updateCurrentStage();
        bumpStateVersion();
    }
    
    // Getters and Setters
    public UUID getPlayerId() { return playerId; }
    
    /**
     * Returns a copy, so changes must go through addStage, removeStage or setUnlockedStages to
     * update the derived state and the version.
     */
    public Set<String> getUnlockedStages() { return new HashSet<>(unlockedStages); }
    public void setUnlockedStages(Set<String> stages) { 
        this.unlockedStages.clear();
        this.unlockedStages.addAll(stages);
        // Times of dropped stages are removed and new stages get the current time, while stages
        // already held keep their original times.
        this.stageUnlockTimes.keySet().retainAll(stages);
        stages.forEach(stage -> this.stageUnlockTimes.putIfAbsent(stage, System.currentTimeMillis()));
        updateCurrentStage();
        this.lastSync = System.currentTimeMillis();
        bumpStateVersion();
    }
    
    public String getCurrentStage() { return currentStage; }

    public Map<String, Long> getStageUnlockTimes() { return new HashMap<>(stageUnlockTimes); }

    public long getLastSync() { return lastSync; }

    // Performance cache accessors
    public boolean hasStartingStageBeenGranted() { return startingStageGranted; }

    public long getStateVersion() { return stateVersion; }

    public PlayerStageContext getCachedContext() { return cachedContext; }

    /**
     * Recomputes the current stage and the context from the current definitions without bumping
     * stateVersion.
     */
    public void refreshCachedContext() {
        updateCurrentStage(); // This rebuilds the cached context
    }

    public void markSynced() { this.lastSync = System.currentTimeMillis(); }

    /**
     * Only changes to the unlocked set and loads bump the version; notification marks and
     * markSynced do not.
     */
    private void bumpStateVersion() {
        this.stateVersion++;
    }
}

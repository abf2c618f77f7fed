/*
 * Bundles a player's unlocked stage names with the highest stage order and a flag telling whether
 * any unlocked stage had a definition, for evaluating conditions.
 */
package com.briletra.otherstages.data;

import java.util.Set;

/**
 * A player's stage state used for condition evaluation.
 */
public class PlayerStageContext {
    /**
     * The set is stored by reference, not copied, so it reflects later changes made to the set
     * that was passed in.
     */
    private final Set<String> stageNames;
    private final int maxOrder;
    private final boolean hasOrderedStages;

    public PlayerStageContext(Set<String> stageNames, int maxOrder, boolean hasOrderedStages) {
        this.stageNames = stageNames;
        this.maxOrder = maxOrder;
        this.hasOrderedStages = hasOrderedStages;
    }

    public boolean hasStage(String stageName) {
        return stageNames.contains(stageName);
    }

    public int getMaxOrder() {
        return maxOrder;
    }

    public boolean hasOrderedStages() {
        return hasOrderedStages;
    }

    public Set<String> getStageNames() {
        return stageNames;
    }
}

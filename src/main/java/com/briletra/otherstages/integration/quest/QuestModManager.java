/*
 * Records in init() whether FTB Quests is loaded, logs that status, and forwards quest-completion
 * checks to FTBQuestsIntegration only when it is.
 */
package com.briletra.otherstages.integration.quest;

import com.briletra.otherstages.OtherStagesMod;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

public class QuestModManager {

    /**
     * Stays false until init() runs, so quest checks made earlier always return false.
     */
    private static boolean FTB_QUESTS_LOADED = false;

    public static void init() {
        FTB_QUESTS_LOADED = ModList.get().isLoaded("ftbquests");

        OtherStagesMod.LOGGER.info("Quest integration status:");
        OtherStagesMod.LOGGER.info("FTB Quests: {}", FTB_QUESTS_LOADED ? "loaded" : "not found");
    }

    public static boolean isFTBQuestsLoaded() {
        return FTB_QUESTS_LOADED;
    }

    public static boolean isQuestCompleted(Player player, String questId) {
        // A null player also returns false without reaching the integration.
        if (FTB_QUESTS_LOADED && player != null) {
            return FTBQuestsIntegration.isQuestCompleted(player, questId);
        }
        return false;
    }
}

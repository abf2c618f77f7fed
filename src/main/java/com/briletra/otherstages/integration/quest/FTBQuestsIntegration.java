/*
 * Checks whether a player's team has completed an FTB Quests quest, reaching FTB Quests only
 * through reflection. The first call to ensureInitialized looks up the needed classes and methods
 * and caches them in static fields, and that success or failure then holds for the rest of the
 * run. isQuestCompleted gets the quest file from the API and tries each numeric reading of the
 * quest ID string until the file returns an object. It checks that the object is a Quest and asks
 * the player's team data whether it is completed. Every failure yields false, and only the first
 * failure is logged.
 */
package com.briletra.otherstages.integration.quest;

import com.briletra.otherstages.OtherStagesMod;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

final class FTBQuestsIntegration {
    /**
     * Set before the lookup starts, so a failed initialization is never retried.
     */
    private static boolean initializationAttempted = false;
    private static boolean available = false;
    private static boolean loggedFailure = false;

    private static Method apiAccessor;
    private static Method getQuestFileMethod;
    private static Method getQuestObjectMethod;
    private static Method getTeamDataMethod;
    private static Method isCompletedMethod;
    private static Class<?> questClass;

    private FTBQuestsIntegration() {
    }

    public static boolean isQuestCompleted(Player player, String questId) {
        // Only server-side players are checked; any other player counts as not having completed
        // the quest.
        if (!(player instanceof ServerPlayer)) {
            return false;
        }

        if (!ensureInitialized()) {
            return false;
        }

        try {
            Object api = apiAccessor.invoke(null);
            Object questFile = getQuestFileMethod.invoke(api, false);
            Object questObject = findQuestObject(questFile, questId);
            // An ID that resolves to an object that is not a Quest counts as not completed.
            if (questObject == null || !questClass.isInstance(questObject)) {
                return false;
            }

            Object teamData = getTeamDataMethod.invoke(null, player);
            Object result = isCompletedMethod.invoke(teamData, questObject);
            // The pattern match makes anything but a Boolean true, including null, return false.
            return result instanceof Boolean completed && completed;
        } catch (Exception exception) {
            // Parse errors from parseQuestIdCandidates, such as a blank or non-numeric ID, also
            // end up here.
            logFailure("Failed to check FTB Quests progress for quest ID '" + questId + "'", exception);
            return false;
        }
    }

    private static Object findQuestObject(Object questFile, String questId) throws Exception {
        // The decimal reading is tried before the hex one, so for "10" the object with ID 10 wins
        // over one with ID 16.
        for (long candidateId : parseQuestIdCandidates(questId)) {
            Object questObject = getQuestObjectMethod.invoke(questFile, candidateId);
            if (questObject != null) {
                return questObject;
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls cannot both run the lookup; later calls just
     * return the cached flag.
     */
    private static synchronized boolean ensureInitialized() {
        if (initializationAttempted) {
            return available;
        }

        initializationAttempted = true;
        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbquests.api.FTBQuestsAPI");
            Class<?> apiInterfaceClass = Class.forName("dev.ftb.mods.ftbquests.api.FTBQuestsAPI$API");
            Class<?> baseQuestFileClass = Class.forName("dev.ftb.mods.ftbquests.quest.BaseQuestFile");
            Class<?> teamDataClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");
            questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");

            apiAccessor = apiClass.getMethod("api");
            getQuestFileMethod = apiInterfaceClass.getMethod("getQuestFile", boolean.class);
            getQuestObjectMethod = baseQuestFileClass.getMethod("get", long.class);
            getTeamDataMethod = teamDataClass.getMethod("get", Player.class);
            // Searched by signature instead of getMethod because the parameter only has to be a
            // supertype of Quest.
            isCompletedMethod = findQuestCompletionMethod(teamDataClass);
            available = true;
        } catch (Exception exception) {
            available = false;
            logFailure("Failed to initialize FTB Quests integration", exception);
        }

        return available;
    }

    private static Method findQuestCompletionMethod(Class<?> teamDataClass) throws NoSuchMethodException {
        for (Method method : teamDataClass.getMethods()) {
            if (method.getName().equals("isCompleted")
                && method.getParameterCount() == 1
                && method.getParameterTypes()[0].isAssignableFrom(questClass)) {
                return method;
            }
        }
        throw new NoSuchMethodException("No compatible TeamData.isCompleted(QuestObject) method found");
    }

    // Digit-only IDs are ambiguous, so both the decimal and the hex reading are returned
    private static long[] parseQuestIdCandidates(String questId) {
        if (questId == null || questId.isBlank()) {
            throw new IllegalArgumentException("Quest ID cannot be empty");
        }

        // Underscores are dropped as digit separators, so "1_000" is read as "1000".
        String normalized = questId.trim().replace("_", "");
        if (normalized.startsWith("0x") || normalized.startsWith("0X")) {
            // Parsed unsigned, so "0xFFFFFFFFFFFFFFFF" becomes -1 instead of failing with an
            // overflow.
            return new long[]{Long.parseUnsignedLong(normalized.substring(2), 16)};
        }

        // Any letter a to f, in either case, forces a hex-only reading, so "1A2B" yields only
        // 0x1A2B.
        boolean containsHexLetters = normalized.chars()
            .map(Character::toLowerCase)
            .anyMatch(ch -> ch >= 'a' && ch <= 'f');

        if (containsHexLetters) {
            return new long[]{Long.parseUnsignedLong(normalized, 16)};
        }

        // Digit-only IDs get both readings: "10" yields {10, 16}, while "7" yields {7} because
        // both readings agree. A digit string too long for a signed long throws here.
        long decimalValue = Long.parseLong(normalized);
        long hexValue = Long.parseUnsignedLong(normalized, 16);
        if (decimalValue == hexValue) {
            return new long[]{decimalValue};
        }

        return new long[]{decimalValue, hexValue};
    }

    private static void logFailure(String message, Exception exception) {
        if (loggedFailure) {
            return;
        }
        // Shared by initialization and per-quest lookups, so after the first warning every later
        // failure is silent.
        loggedFailure = true;
        OtherStagesMod.LOGGER.warn(message + ". FTB Quests compatibility will stay disabled.", exception);
    }
}

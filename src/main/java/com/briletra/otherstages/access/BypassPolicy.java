/*
 * Grants bypass when any of three player checks holds together with its matching config flag,
 * testing them in order and stopping at the first match.
 */
package com.briletra.otherstages.access;

import com.briletra.otherstages.core.ConfigManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;

public final class BypassPolicy {
    private BypassPolicy() {
    }

    public static boolean canBypass(ServerPlayer player, ZoneType zoneType, AccessAction action) {
        if (player == null) {
            return false;
        }

        if (player.m_7500_() && getConfigSafely(ConfigManager.ALLOW_CREATIVE_BYPASS)) {
            return true;
        }

        if (player.m_5833_() && getConfigSafely(ConfigManager.ALLOW_SPECTATOR_BYPASS)) {
            return true;
        }

        if (player.m_20310_(2) && getConfigSafely(ConfigManager.ALLOW_OPERATOR_BYPASS)) {
            return true;
        }

        return false;
    }

    /**
     * Any exception while reading the config value counts as false, for example a read made before
     * the config is loaded, so bypass is refused rather than thrown.
     */
    private static boolean getConfigSafely(ForgeConfigSpec.BooleanValue value) {
        try {
            return value.get();
        } catch (Exception ignored) {
            return false;
        }
    }
}

/*
 * Pairs a player with a stage context that is built once, so several evaluations can share it
 * instead of rebuilding it on every check.
 */
package com.briletra.otherstages.access;

import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageContext;

import net.minecraft.server.level.ServerPlayer;

public record PlayerAccessContext(
    ServerPlayer player,
    PlayerStageContext stages
) {
    public static PlayerAccessContext from(ServerPlayer player) {
        return new PlayerAccessContext(player, StageManager.createStageContext(player));
    }
}

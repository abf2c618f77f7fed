/*
 * Checks that each of the three bypass flags lets only its own kind of player pass a dimension
 * entry check. Dev from start() acts as the operator, two more players get creative and spectator
 * game types, and a survivor never qualifies. With every flag off nobody bypasses; each flag is
 * then switched on alone and reset afterwards.
 */
package com.briletra.otherstages.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.ConfigManager;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.Test;

class BypassPolicyTest {

    @Test
    void eachBypassFlagAllowsOnlyItsKindOfPlayer() {
        ServerPlayer operator = TestHost.start();
        ServerPlayer creative = TestHost.server.joinPlayer("Creative", 0);
        creative.f_8941_.gameType = GameType.CREATIVE;
        ServerPlayer spectator = TestHost.server.joinPlayer("Spectator", 0);
        spectator.f_8941_.gameType = GameType.SPECTATOR;
        ServerPlayer survivor = TestHost.server.joinPlayer("Survivor", 1);
        List<ServerPlayer> players = List.of(operator, creative, spectator, survivor);
        Map<ForgeConfigSpec.BooleanValue, ServerPlayer> flags = Map.of(
            ConfigManager.ALLOW_OPERATOR_BYPASS, operator,
            ConfigManager.ALLOW_CREATIVE_BYPASS, creative,
            ConfigManager.ALLOW_SPECTATOR_BYPASS, spectator);

        assertEquals(List.of(false, false, false, false), bypasses(players));
        for (var flag : flags.entrySet()) {
            flag.getKey().set(true);
            // The expected list is true only at the player paired with this flag; for the creative
            // flag it is [false, true, false, false].
            assertEquals(players.stream().map(p -> p == flag.getValue()).toList(), bypasses(players));
            // Resetting before the next entry keeps exactly one flag on at a time, whatever order
            // Map.of iterates in.
            flag.getKey().set(false);
        }
    }

    private static List<Boolean> bypasses(List<ServerPlayer> players) {
        return players.stream().map(p -> BypassPolicy.canBypass(p, ZoneType.DIMENSION, AccessAction.ENTER)).toList();
    }
}

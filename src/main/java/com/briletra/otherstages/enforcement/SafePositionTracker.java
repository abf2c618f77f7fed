/*
 * Keeps one last-known safe position per player UUID, overwritten whenever updateIfSafe accepts
 * the player's current spot, and read by RecoveryService as its first recovery target. A spot
 * qualifies only when the player is alive on the server, its box is loaded and free of collisions,
 * it is outside blocked structures, and the zone access service allows the point. Entries stay
 * until clear or clearAll removes them.
 */
package com.briletra.otherstages.enforcement;

import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.PlayerAccessContext;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.events.StructureAccessHandler;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

public final class SafePositionTracker {

    private static final Map<UUID, SafePosition> SAFE_POSITIONS = new ConcurrentHashMap<>();

    private SafePositionTracker() {}

    public static Optional<SafePosition> get(ServerPlayer player) {
        return Optional.ofNullable(SAFE_POSITIONS.get(player.m_20148_()));
    }

    public static void updateIfSafe(ServerPlayer player) {
        // Any failed check returns early and keeps the previous entry, so the stored position can
        // be many ticks old.
        if (player == null || player.m_9236_().m_5776_() || !player.m_6084_() || player.m_213877_()) {
            return;
        }

        ServerLevel level = player.m_284548_();
        // A box that overlaps any collision is skipped, so a spot where the player is stuck in a
        // wall is never stored.
        if (!isAreaLoaded(level, player.m_20191_()) || !level.m_45772_(player.m_20191_())) {
            return;
        }

        if (StructureAccessHandler.isPlayerInBlockedStructure(player)) {
            return;
        }

        AccessDecision decision = ZoneAccessService.evaluatePoint(PlayerAccessContext.from(player), player.m_20182_());
        if (!decision.allowed()) {
            return;
        }

        SAFE_POSITIONS.put(player.m_20148_(), new SafePosition(
            level.m_46472_(),
            player.m_20182_(),
            player.m_146908_(),
            player.m_146909_(),
            level.m_46467_(),
            StageManager.getSnapshotRevision()
        ));
    }

    public static boolean isLoaded(ServerLevel level, BlockPos pos) {
        // A null level counts as not loaded instead of throwing.
        return level != null && level.m_46805_(pos);
    }

    // Only the two opposite corners of the box are checked
    public static boolean isAreaLoaded(ServerLevel level, AABB box) {
        if (level == null || box == null) {
            return false;
        }

        BlockPos min = BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_);
        BlockPos max = BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
        return isLoaded(level, min) && isLoaded(level, max);
    }

    public static void clear(UUID playerId) {
        SAFE_POSITIONS.remove(playerId);
    }

    public static void clearAll() {
        SAFE_POSITIONS.clear();
    }
}

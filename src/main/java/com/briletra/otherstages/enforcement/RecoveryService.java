/*
 * Moves a player out of a refused spot, first to the last recorded safe position and otherwise to
 * a nearby free spot found by a bounded search. A per-player map records the game tick of the last
 * attempt, so callers such as the tick watchdog and the vehicle guard can call recover repeatedly
 * without a teleport every tick. Both kinds of target must pass the same checks: loaded area, no
 * collision, world border, and a TELEPORT access decision. Before teleporting, a ridden boat is
 * detached and removed, and when a game rule check passes its item and contents go to the player.
 */
package com.briletra.otherstages.enforcement;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.access.AccessAction;
import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.PlayerAccessContext;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.core.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RecoveryService {

    /**
     * Minimum gap, in level game ticks, between two recoveries of the same player.
     */
    private static final long RECOVERY_COOLDOWN_TICKS = 20L;
    private static final int LOCAL_SEARCH_RADIUS = 12;
    private static final int LOCAL_SEARCH_Y_RANGE = 5;
    /**
     * Tick of the last attempt per player, written before any target is known, so a failed attempt
     * also starts the cooldown.
     */
    private static final ConcurrentMap<UUID, Long> LAST_RECOVERY_TICK = new ConcurrentHashMap<>();

    private RecoveryService() {}

    public static boolean recover(ServerPlayer player, RecoveryReason reason) {
        if (player == null || player.m_9236_().m_5776_() || player.m_213877_()) {
            return false;
        }

        ServerLevel currentLevel = player.m_284548_();
        long currentTick = currentLevel.m_46467_();
        Long lastRecoveryTick = LAST_RECOVERY_TICK.get(player.m_20148_());
        // A player riding a boat skips the cooldown so the boat can be detached right away
        boolean hasRecoverableBoat = player.m_20201_() instanceof Boat;
        // Example: last attempt at tick 100, now 115; 15 < 20, so the call returns false. At tick
        // 120 the gap is 20 and recovery runs again.
        if (!hasRecoverableBoat && lastRecoveryTick != null && currentTick - lastRecoveryTick < RECOVERY_COOLDOWN_TICKS) {
            return false;
        }
        LAST_RECOVERY_TICK.put(player.m_20148_(), currentTick);

        Optional<SafePosition> safePosition = SafePositionTracker.get(player);
        // A stored position that fails any check falls through to the local search instead of
        // failing the recovery.
        if (safePosition.isPresent() && teleportToSafePosition(player, safePosition.get(), reason)) {
            return true;
        }

        Vec3 localPosition = findLocalSafePosition(player);
        if (localPosition != null) {
            // The local spot is always in the player's current level, and the player's own
            // rotation is kept.
            teleportEntitySet(player, currentLevel, localPosition, player.m_146908_(), player.m_146909_(), reason);
            return true;
        }

        // Neither target passed, so the player stays in place and the cooldown entry written above
        // still applies.
        OtherStagesMod.LOGGER.warn("Could not find bounded recovery position for player {} after {}", player.m_36316_().getName(), reason);
        return false;
    }

    private static boolean teleportToSafePosition(ServerPlayer player, SafePosition safePosition, RecoveryReason reason) {
        // If the stored dimension is not present on the server, the stored position is unusable.
        ServerLevel targetLevel = player.f_8924_.m_129880_(safePosition.dimension());
        if (targetLevel == null) {
            return false;
        }

        AABB targetBox = movedPlayerBox(player, safePosition.position());
        if (!SafePositionTracker.isAreaLoaded(targetLevel, targetBox)
            || !hasSafeCollisionSpace(targetLevel, targetBox)
            || !isAllowedAt(player, targetLevel, safePosition.position())) {
            return false;
        }

        teleportEntitySet(player, targetLevel, safePosition.position(), safePosition.yRot(), safePosition.xRot(), reason);
        return true;
    }

    // Searches outward in square rings around the player for a free, loaded and allowed spot with ground below and no fluid
    private static Vec3 findLocalSafePosition(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos origin = player.m_20183_();

        for (int radius = 1; radius <= LOCAL_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells on the ring's edge are kept, because the interior was visited at
                    // smaller radii. Example: radius 2 keeps 16 of its 25 columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    // Each column is scanned from 5 below to 5 above the origin, lowest first, so
                    // the lowest fitting spot in the first qualifying column wins.
                    for (int dy = -LOCAL_SEARCH_Y_RANGE; dy <= LOCAL_SEARCH_Y_RANGE; dy++) {
                        BlockPos candidateBlock = origin.m_7918_(dx, dy, dz);
                        if (!SafePositionTracker.isLoaded(level, candidateBlock)) {
                            continue;
                        }

                        // The player's current box is moved onto the candidate, so the checks use
                        // the player's real size.
                        Vec3 candidate = Vec3.m_82539_(candidateBlock);
                        AABB candidateBox = movedPlayerBox(player, candidate);
                        if (SafePositionTracker.isAreaLoaded(level, candidateBox)
                            && hasSafeCollisionSpace(level, candidateBox)
                            && !level.m_45772_(candidateBox.m_82386_(0.0D, -1.0D, 0.0D))
                            && !level.m_46855_(candidateBox)
                            && isAllowedAt(player, level, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return null;
    }

    private static boolean isAllowedAt(ServerPlayer player, ServerLevel level, Vec3 position) {
        // A target in another dimension must first pass a dimension-level TELEPORT check; the
        // point check then runs against the target level.
        if (level.m_46472_() != player.m_9236_().m_46472_()) {
            AccessDecision dimensionDecision = ZoneAccessService.evaluateDimension(
                player,
                level.m_46472_().m_135782_(),
                AccessAction.TELEPORT
            );
            if (!dimensionDecision.allowed()) {
                return false;
            }
        }

        AccessDecision pointDecision = ZoneAccessService.evaluatePoint(PlayerAccessContext.from(player), level, position, AccessAction.TELEPORT);
        return pointDecision.allowed();
    }

    private static AABB movedPlayerBox(ServerPlayer player, Vec3 position) {
        Vec3 movement = position.m_82546_(player.m_20182_());
        // The box is shifted by the difference between target and current position rather than
        // rebuilt, which keeps its width and height.
        return player.m_20191_().m_82383_(movement);
    }

    private static boolean hasSafeCollisionSpace(ServerLevel level, AABB box) {
        BlockPos center = BlockPos.m_274446_(box.m_82399_());
        // Only the box's center block is tested against the world border.
        return level.m_6857_().m_61937_(center) && level.m_45772_(box);
    }

    private static void teleportEntitySet(ServerPlayer player, ServerLevel targetLevel, Vec3 position, float yRot, float xRot, RecoveryReason reason) {
        Entity rootVehicle = player.m_20201_();
        List<ItemStack> recoveredVehicleDrops = detachRecoverableBoat(player, rootVehicle);
        rootVehicle = player.m_20201_();
        boolean movedVehicle = false;
        // A vehicle that is still ridden after boat removal is moved with its riders only within
        // the same dimension; otherwise a riding player is dismounted.
        if (rootVehicle != player && rootVehicle.m_9236_().m_46472_() == targetLevel.m_46472_()) {
            rootVehicle.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
            movedVehicle = true;
        }

        if (!movedVehicle && player.m_20159_()) {
            player.m_8127_();
        }

        // The player is teleported in every case, including after the vehicle has been moved.
        player.m_8999_(targetLevel, position.f_82479_, position.f_82480_, position.f_82481_, yRot, xRot);
        // Drops are handed over only after the teleport, so any overflow is dropped at the
        // recovery target.
        deliverRecoveredVehicleDrops(player, recoveredVehicleDrops);
        // The new spot becomes the stored fallback only if it passes SafePositionTracker's own
        // checks.
        SafePositionTracker.updateIfSafe(player);

        if (ConfigManager.isDebugLoggingEnabled()) {
            OtherStagesMod.LOGGER.debug(
                "Recovered player {} to {} in {} because {}",
                player.m_36316_().getName(),
                position,
                targetLevel.m_46472_().m_135782_(),
                reason
            );
        }
    }

    private static List<ItemStack> detachRecoverableBoat(ServerPlayer player, Entity rootVehicle) {
        if (!(rootVehicle instanceof Boat boat) || boat.m_213877_()) {
            return List.of();
        }

        List<ItemStack> drops = new ArrayList<>();
        // When this game rule check fails, the boat is removed without any drops.
        if (boat.m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            drops.add(new ItemStack(boat.m_38369_()));
            if (boat instanceof Container container) {
                for (int slot = 0; slot < container.m_6643_(); slot++) {
                    ItemStack stack = container.m_8020_(slot);
                    if (!stack.m_41619_()) {
                        // Copies are kept because the container is cleared right after the loop.
                        drops.add(stack.m_41777_());
                    }
                }
                container.m_6211_();
            }
        }

        boat.m_20153_();
        boat.m_146870_();
        return drops;
    }

    private static void deliverRecoveredVehicleDrops(ServerPlayer player, List<ItemStack> drops) {
        if (drops.isEmpty()) {
            return;
        }

        for (ItemStack stack : drops) {
            ItemStack remaining = stack.m_41777_();
            // The copy goes into the inventory, which can shrink it; whatever is left over is
            // dropped rather than lost.
            player.m_150109_().m_36054_(remaining);
            if (!remaining.m_41619_()) {
                player.m_36176_(remaining, false);
            }
        }
    }

    /**
     * Called on logout, so a returning player starts without a cooldown.
     */
    public static void clear(UUID playerId) {
        LAST_RECOVERY_TICK.remove(playerId);
    }

    public static void clearAll() {
        LAST_RECOVERY_TICK.clear();
    }
}

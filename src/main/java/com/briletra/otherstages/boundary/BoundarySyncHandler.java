/*
 * Decides when to push a fresh boundary window to a player's client through
 * NetworkHandler.syncBoundaryWindow. Player ticks call syncIfNeeded at most once every five ticks
 * per player and only send when a SyncState built from the stage revision, dimension, coarse
 * position and config flags differs from the last one sent. Login and dimension change wipe the
 * player's entries and force a send; logout wipes them. Two concurrent maps keyed by player UUID
 * hold the last send tick and state.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.NetworkHandler;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BoundarySyncHandler {
    /**
     * Minimum gap between non-forced checks; with a last send at tick 100, ticks 101 to 104 return
     * early and tick 105 proceeds.
     */
    private static final long SYNC_INTERVAL_TICKS = 5L;
    /**
     * Position is bucketed into 4-block cells, so moving within a cell does not cause a resend.
     */
    private static final double WINDOW_GRANULARITY = 4.0D;
    /**
     * Last send tick per player; used only for throttling.
     */
    private static final Map<UUID, Long> LAST_SYNC_TICK = new ConcurrentHashMap<>();
    /**
     * Last state sent per player; absent when nothing was sent or restrictions were off at the
     * last send.
     */
    private static final Map<UUID, SyncState> LAST_SYNC_STATE = new ConcurrentHashMap<>();

    private BoundarySyncHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase, only ServerPlayer instances whose level's m_5776_ returns false, and
        // never forced.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().m_5776_() && event.player instanceof ServerPlayer player) {
            syncIfNeeded(player, false);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Wiping both entries lets the forced send below start fresh.
            LAST_SYNC_TICK.remove(player.m_20148_());
            LAST_SYNC_STATE.remove(player.m_20148_());
            syncIfNeeded(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LAST_SYNC_TICK.remove(player.m_20148_());
            LAST_SYNC_STATE.remove(player.m_20148_());
            syncIfNeeded(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops per-player entries so the maps do not keep players who left.
        LAST_SYNC_TICK.remove(event.getEntity().m_20148_());
        LAST_SYNC_STATE.remove(event.getEntity().m_20148_());
    }

    /**
     * Resets every player, so each next tick check is treated as a first send.
     */
    public static void clearAll() {
        LAST_SYNC_TICK.clear();
        LAST_SYNC_STATE.clear();
    }

    private static void syncIfNeeded(ServerPlayer player, boolean force) {
        UUID playerId = player.m_20148_();
        long tick = player.m_284548_().m_46467_();
        Long lastSync = LAST_SYNC_TICK.get(playerId);
        // A missing last tick counts as due, so a player's first check always goes on.
        if (!force && lastSync != null && tick - lastSync < SYNC_INTERVAL_TICKS) {
            return;
        }

        if (!hasRelevantRestrictions()) {
            // Without restrictions a non-forced call sends once, only when a state was recorded;
            // removing it means later calls return here until restrictions return.
            if (!force && LAST_SYNC_STATE.remove(playerId) == null) {
                return;
            }
            // No state is stored here, only the tick.
            LAST_SYNC_TICK.put(playerId, tick);
            NetworkHandler.syncBoundaryWindow(player);
            return;
        }

        SyncState currentState = SyncState.from(player);
        SyncState previousState = LAST_SYNC_STATE.get(playerId);
        // A null previous state never equals the current one, so a first check sends.
        if (!force && currentState.equals(previousState)) {
            return;
        }

        // State and tick are recorded before the send so the next check compares against this one.
        LAST_SYNC_STATE.put(playerId, currentState);
        LAST_SYNC_TICK.put(playerId, tick);
        NetworkHandler.syncBoundaryWindow(player);
    }

    /**
     * True only when stage mode is on, at least one of collision or ghost barrier is on, and
     * either biome barriers or structure barriers are both enabled and have restrictions.
     */
    static boolean hasRelevantRestrictions() {
        if (!ConfigManager.ENABLE_STAGE_MODE.get()) {
            return false;
        }

        boolean boundaryDataNeeded = ConfigManager.ENABLE_BLOCKED_ZONE_COLLISION.get()
                || ConfigManager.ENABLE_BOUNDARY_GHOST_BARRIER.get();
        if (!boundaryDataNeeded) {
            return false;
        }

        boolean biomeBarriersEnabled = ConfigManager.ENABLE_BIOME_LOCKING.get()
                && ConfigManager.ENABLE_BIOME_BARRIER.get()
                && StageManager.hasBiomeRestrictions();
        boolean structureBarriersEnabled = ConfigManager.ENABLE_STRUCTURE_BARRIER.get()
                && StageManager.hasStructureRestrictions();
        return biomeBarriersEnabled || structureBarriersEnabled;
    }

    /**
     * Record equality compares every field, so any change in revision, dimension, window cell or
     * config hash triggers a resend.
     */
    private record SyncState(long revision, ResourceLocation dimension, long windowX, long windowY, long windowZ,
            int configFingerprint) {
        private static SyncState from(ServerPlayer player) {
            return new SyncState(
                    StageManager.getSnapshotRevision(),
                    player.m_9236_().m_46472_().m_135782_(),
                    windowCoordinate(player.m_20185_()),
                    windowCoordinate(player.m_20186_()),
                    windowCoordinate(player.m_20189_()),
                    currentConfigFingerprint());
        }

        private static long windowCoordinate(double coordinate) {
            // Flooring keeps negatives consistent: -0.5 becomes -1 and 7.9 becomes 1.
            return (long) Math.floor(coordinate / WINDOW_GRANULARITY);
        }

        /**
         * Includes the ghost barrier render distance, so changing it alone also forces a resend.
         */
        private static int currentConfigFingerprint() {
            return Objects.hash(
                    ConfigManager.ENABLE_STAGE_MODE.get(),
                    ConfigManager.ENABLE_BLOCKED_ZONE_COLLISION.get(),
                    ConfigManager.ENABLE_BOUNDARY_GHOST_BARRIER.get(),
                    ConfigManager.BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE.get(),
                    ConfigManager.ENABLE_BIOME_LOCKING.get(),
                    ConfigManager.ENABLE_BIOME_BARRIER.get(),
                    ConfigManager.ENABLE_STRUCTURE_BARRIER.get());
        }
    }
}

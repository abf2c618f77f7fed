/*
 * Sets up the mod's single Forge network channel and wraps every send the mod makes on it. init
 * registers each packet class with a fixed numeric ID, a direction, and its encode, decode and
 * handle methods, and it must run before any packet is sent or received. Server code then sends
 * through the typed sendToPlayer overloads or through syncPlayerStages, which pushes stages, the
 * restriction revision and a boundary window snapshot in that order. Client code sends the two
 * request packets through sendToServer.
 */
package com.briletra.otherstages.network;

import com.briletra.otherstages.boundary.BoundaryWindowService;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.packets.BiomeWarningPacket;
import com.briletra.otherstages.network.packets.BoundaryWindowDeltaPacket;
import com.briletra.otherstages.network.packets.BoundaryWindowSnapshotPacket;
import com.briletra.otherstages.network.packets.DimensionWarningPacket;
import com.briletra.otherstages.network.packets.RequestBoundaryResyncPacket;
import com.briletra.otherstages.network.packets.RequestStageProgressPacket;
import com.briletra.otherstages.network.packets.RestrictionRevisionPacket;
import com.briletra.otherstages.network.packets.StageProgressSnapshotPacket;
import com.briletra.otherstages.network.packets.StageUnlockedPacket;
import com.briletra.otherstages.network.packets.StructureWarningPacket;
import com.briletra.otherstages.network.packets.SyncPlayerStagesPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {
    /**
     * Both sides of a connection must report exactly this string, because the channel below uses
     * equals as both its client and its server acceptance test; a peer reporting any other string
     * is refused.
     */
    private static final String PROTOCOL_VERSION = "3";

    /**
     * These numbers go on the wire to choose the decoder, so client and server must map each
     * number to the same class; renumbering without changing PROTOCOL_VERSION would let mismatched
     * peers connect and misread packets.
     */
    private static final int SYNC_PLAYER_STAGES_ID = 0;
    private static final int STRUCTURE_WARNING_ID = 1;
    private static final int DIMENSION_WARNING_ID = 2;
    private static final int STAGE_UNLOCKED_ID = 3;
    private static final int REQUEST_STAGE_PROGRESS_ID = 4;
    private static final int STAGE_PROGRESS_SNAPSHOT_ID = 5;
    private static final int BIOME_WARNING_ID = 6;
    private static final int RESTRICTION_REVISION_ID = 7;
    private static final int BOUNDARY_WINDOW_SNAPSHOT_ID = 8;
    private static final int BOUNDARY_WINDOW_DELTA_ID = 9;
    private static final int REQUEST_BOUNDARY_RESYNC_ID = 10;

    /**
     * The channel is named otherstages:main. The first lambda supplies this side's version, and
     * the two equals checks accept the remote version on the client side and on the server side.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("otherstages", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Each builder ties a class to its ID and direction. consumerMainThread queues the handler
     * onto the game's main thread instead of running it on the network thread, so handlers can
     * touch world and player state. RequestStageProgressPacket and RequestBoundaryResyncPacket are
     * the only client-to-server messages; every other message goes from server to client.
     */
    public static void init() {
        INSTANCE.messageBuilder(SyncPlayerStagesPacket.class, SYNC_PLAYER_STAGES_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncPlayerStagesPacket::encode)
                .decoder(SyncPlayerStagesPacket::decode)
                .consumerMainThread(SyncPlayerStagesPacket::handle)
                .add();

        INSTANCE.messageBuilder(StructureWarningPacket.class, STRUCTURE_WARNING_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StructureWarningPacket::encode)
                .decoder(StructureWarningPacket::decode)
                .consumerMainThread(StructureWarningPacket::handle)
                .add();

        INSTANCE.messageBuilder(DimensionWarningPacket.class, DIMENSION_WARNING_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DimensionWarningPacket::encode)
                .decoder(DimensionWarningPacket::decode)
                .consumerMainThread(DimensionWarningPacket::handle)
                .add();

        INSTANCE.messageBuilder(StageUnlockedPacket.class, STAGE_UNLOCKED_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StageUnlockedPacket::encode)
                .decoder(StageUnlockedPacket::decode)
                .consumerMainThread(StageUnlockedPacket::handle)
                .add();

        INSTANCE.messageBuilder(RequestStageProgressPacket.class, REQUEST_STAGE_PROGRESS_ID, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RequestStageProgressPacket::encode)
                .decoder(RequestStageProgressPacket::decode)
                .consumerMainThread(RequestStageProgressPacket::handle)
                .add();

        INSTANCE.messageBuilder(StageProgressSnapshotPacket.class, STAGE_PROGRESS_SNAPSHOT_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StageProgressSnapshotPacket::encode)
                .decoder(StageProgressSnapshotPacket::decode)
                .consumerMainThread(StageProgressSnapshotPacket::handle)
                .add();

        INSTANCE.messageBuilder(BiomeWarningPacket.class, BIOME_WARNING_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BiomeWarningPacket::encode)
                .decoder(BiomeWarningPacket::decode)
                .consumerMainThread(BiomeWarningPacket::handle)
                .add();

        INSTANCE.messageBuilder(RestrictionRevisionPacket.class, RESTRICTION_REVISION_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RestrictionRevisionPacket::encode)
                .decoder(RestrictionRevisionPacket::decode)
                .consumerMainThread(RestrictionRevisionPacket::handle)
                .add();

        INSTANCE.messageBuilder(BoundaryWindowSnapshotPacket.class, BOUNDARY_WINDOW_SNAPSHOT_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BoundaryWindowSnapshotPacket::encode)
                .decoder(BoundaryWindowSnapshotPacket::decode)
                .consumerMainThread(BoundaryWindowSnapshotPacket::handle)
                .add();

        INSTANCE.messageBuilder(BoundaryWindowDeltaPacket.class, BOUNDARY_WINDOW_DELTA_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BoundaryWindowDeltaPacket::encode)
                .decoder(BoundaryWindowDeltaPacket::decode)
                .consumerMainThread(BoundaryWindowDeltaPacket::handle)
                .add();

        INSTANCE.messageBuilder(RequestBoundaryResyncPacket.class, REQUEST_BOUNDARY_RESYNC_ID, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RequestBoundaryResyncPacket::encode)
                .decoder(RequestBoundaryResyncPacket::decode)
                .consumerMainThread(RequestBoundaryResyncPacket::handle)
                .add();
    }

    /**
     * Performs a full resync for one player. The stage list goes first, then the current snapshot
     * revision from StageManager, then a fresh boundary window snapshot, so one call delivers all
     * three. The stage packet is built from the player object and sent with sendTo and an explicit
     * direction, while the other two go through the PacketDistributor overloads.
     */
    public static void syncPlayerStages(ServerPlayer player) {
        SyncPlayerStagesPacket packet = new SyncPlayerStagesPacket(player);
        INSTANCE.sendTo(packet, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        sendToPlayer(new RestrictionRevisionPacket(StageManager.getSnapshotRevision()), player);
        syncBoundaryWindow(player);
    }

    /**
     * There is one overload for each server-to-client packet type except SyncPlayerStagesPacket,
     * which is sent only through syncPlayerStages. PacketDistributor.PLAYER targets only the given
     * player, and the compiler picks the overload from the packet's static type.
     */
    public static void sendToPlayer(StructureWarningPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(DimensionWarningPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(BiomeWarningPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(StageUnlockedPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(StageProgressSnapshotPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(RestrictionRevisionPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(BoundaryWindowSnapshotPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(BoundaryWindowDeltaPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Sends a whole snapshot built by BoundaryWindowService, never a delta. A
     * BoundaryWindowDeltaPacket goes out only when a caller builds one and passes it to its
     * overload.
     */
    public static void syncBoundaryWindow(ServerPlayer player) {
        sendToPlayer(BoundaryWindowService.buildSnapshot(player), player);
    }

    /**
     * Forge's sendToServer sends over the client's own connection, so these two methods are for
     * client-side code.
     */
    public static void sendToServer(RequestStageProgressPacket packet) {
        INSTANCE.sendToServer(packet);
    }

    public static void sendToServer(RequestBoundaryResyncPacket packet) {
        INSTANCE.sendToServer(packet);
    }
}

/*
 * Builds, for one player, a snapshot of the nearby collision boxes that the boundary engine
 * applies on the server, ready to send as a packet. A cube extending the configured render
 * distance around the player is split into tiles of at most 16 blocks a side. Each tile is queried
 * through BoundaryEngine, and every reported box is clipped to the cube and deduplicated. The
 * boxes are then sorted by distance from the player, truncated to the packet's box limit, and
 * stamped with StageManager's current snapshot revision and the level's dimension id.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.PacketLimits;
import com.briletra.otherstages.network.packets.BoundaryWindowSnapshotPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BoundaryWindowService {
    // 16^3 cells per tile stays under the biome provider's volume limit.
    private static final int TILE_SIZE = 16;

    private BoundaryWindowService() {
    }

    public static BoundaryWindowSnapshotPacket buildSnapshot(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        long revision = StageManager.getSnapshotRevision();
        // Even without relevant restrictions the packet still carries the revision and dimension,
        // just with no boxes.
        if (!BoundarySyncHandler.hasRelevantRestrictions()) {
            return new BoundaryWindowSnapshotPacket(revision, level.m_46472_().m_135782_(), List.of());
        }

        int distance = ConfigManager.BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE.get();
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        // The window reaches distance blocks each way from the player: a distance of 16 at x=100
        // gives x from 84 to 116.
        AABB window = new AABB(x - distance, y - distance, z - distance, x + distance, y + distance, z + distance);
        AABB currentBox = player.m_20191_();

        // Because the record compares by value, boxes reported more than once, for example by
        // neighbouring tiles, collapse into one after clipping. Insertion order is kept, and the
        // stable sort below preserves it for ties.
        Set<BoundaryWindowSnapshotPacket.BoundaryBox> boxes = new LinkedHashSet<>();
        CollisionCollector collector = (box, zone) -> boxes.add(clip(box, window));
        // Tiles start at the window's minimum corner and step 16 blocks, and the last tile on each
        // axis is cut at the window edge: a 32-wide axis gives two tiles, and a 40-wide axis gives
        // three, the last one 8 wide.
        for (double tileX = window.f_82288_; tileX < window.f_82291_; tileX += TILE_SIZE) {
            for (double tileY = window.f_82289_; tileY < window.f_82292_; tileY += TILE_SIZE) {
                for (double tileZ = window.f_82290_; tileZ < window.f_82293_; tileZ += TILE_SIZE) {
                    AABB tile = new AABB(tileX, tileY, tileZ,
                            Math.min(tileX + TILE_SIZE, window.f_82291_),
                            Math.min(tileY + TILE_SIZE, window.f_82292_),
                            Math.min(tileZ + TILE_SIZE, window.f_82293_));
                    // Each tile is sent as its own query together with the player's current box
                    // and true as the last argument, and every box the engine reports for it
                    // reaches the collector above.
                    BoundaryEngine.collectServerCollisions(
                            new BoundaryQuery(player, level, Vec3.f_82478_, currentBox, tile, true), collector);
                }
            }
        }

        List<BoundaryWindowSnapshotPacket.BoundaryBox> nearest = new ArrayList<>(boxes);
        // Ordering by squared distance from the player to each box centre makes the nearest boxes
        // survive the truncation that follows.
        nearest.sort(Comparator.comparingDouble(box -> distanceSquared(box, x, y, z)));
        // Keeps the first MAX_BOUNDARY_BOXES after sorting; the packet's encode caps at the same
        // limit.
        if (nearest.size() > PacketLimits.MAX_BOUNDARY_BOXES) {
            nearest = nearest.subList(0, PacketLimits.MAX_BOUNDARY_BOXES);
        }
        return new BoundaryWindowSnapshotPacket(revision, level.m_46472_().m_135782_(), nearest);
    }

    // The window is at most 64 blocks a side, so a clipped box stays within the packet's 128 limit.
    private static BoundaryWindowSnapshotPacket.BoundaryBox clip(AABB box, AABB window) {
        return new BoundaryWindowSnapshotPacket.BoundaryBox(
                Math.max(box.f_82288_, window.f_82288_), Math.max(box.f_82289_, window.f_82289_), Math.max(box.f_82290_, window.f_82290_),
                Math.min(box.f_82291_, window.f_82291_), Math.min(box.f_82292_, window.f_82292_), Math.min(box.f_82293_, window.f_82293_));
    }

    /**
     * Squared distance sorts the same as true distance without a square root. For example, a box
     * spanning 0 to 2 on each axis has its centre at (1,1,1), so a player at (4,5,1) gives
     * 9+16+0=25.
     */
    private static double distanceSquared(BoundaryWindowSnapshotPacket.BoundaryBox box, double x, double y, double z) {
        double dx = (box.minX() + box.maxX()) * 0.5D - x;
        double dy = (box.minY() + box.maxY()) * 0.5D - y;
        double dz = (box.minZ() + box.maxZ()) * 0.5D - z;
        return dx * dx + dy * dy + dz * dz;
    }
}

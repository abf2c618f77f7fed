/*
 * Tracks the boundary revision the client last saw and starts a resync when it changes.
 * handleRevision clears the cache and sends RequestBoundaryResyncPacket.
 * handleBoundaryWindowSnapshot then records the snapshot's revision and refills the cache. The
 * field starts at 0, so an announced revision of 0 before any snapshot causes no request.
 */
package com.briletra.otherstages.client.boundary;

import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.packets.BoundaryWindowSnapshotPacket;
import com.briletra.otherstages.network.packets.RequestBoundaryResyncPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class ClientRestrictionState {
    private static long revision;

    private ClientRestrictionState() {
    }

    public static void handleRevision(long newRevision) {
        // An equal revision does nothing, so repeated announcements send no extra requests; any
        // different value, higher or lower, starts a resync.
        if (newRevision == revision) {
            return;
        }

        revision = newRevision;
        // The cache is cleared before the request so old boxes are not used while the client waits
        // for the new snapshot.
        ClientBoundaryCache.clear();
        NetworkHandler.sendToServer(new RequestBoundaryResyncPacket());
    }

    public static void handleBoundaryWindowSnapshot(long snapshotRevision,
                                                    ResourceLocation dimension,
                                                    List<BoundaryWindowSnapshotPacket.BoundaryBox> boxes) {
        // The revision from the snapshot is taken as it is, even if it differs from the last
        // announced one.
        revision = snapshotRevision;
        ClientBoundaryCache.replace(snapshotRevision, dimension, boxes);
    }

    public static void clear() {
        revision = 0;
        ClientBoundaryCache.clear();
    }
}

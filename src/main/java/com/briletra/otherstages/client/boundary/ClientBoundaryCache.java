/*
 * Keeps the client's copy of the boundary boxes from the latest snapshot, tied to one dimension
 * and a revision number. replace checks each incoming box, keeps the valid ones in an immutable
 * list, and publishes a new Snapshot record with one volatile write. Each reader (collect,
 * boxesNear, boxCount, revision) reads that field once, so one call never mixes two snapshots.
 * clear installs an empty snapshot with revision 0 and no dimension, so every query returns an
 * empty list until the next replace.
 */
package com.briletra.otherstages.client.boundary;

import com.briletra.otherstages.network.packets.BoundaryWindowSnapshotPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ClientBoundaryCache {
    /**
     * Boxes longer than this on any axis are dropped; a length of exactly 128 is kept.
     */
    private static final double MAX_EXTENT = 128.0D;
    /**
     * The Snapshot and its list are never changed after creation, so replacing this one reference
     * publishes a whole snapshot at once.
     */
    private static volatile Snapshot snapshot = Snapshot.empty();

    private ClientBoundaryCache() {
    }

    public static void replace(long revision, ResourceLocation dimension, List<BoundaryWindowSnapshotPacket.BoundaryBox> boxes) {
        // A null dimension or list clears the cache instead of keeping the old boxes.
        if (dimension == null || boxes == null) {
            clear();
            return;
        }

        List<AABB> safeBoxes = new ArrayList<>();
        for (BoundaryWindowSnapshotPacket.BoundaryBox box : boxes) {
            // Invalid boxes are skipped silently while the rest are kept; a box with minX 5 and
            // maxX 5 is left out.
            AABB aabb = toSafeAabb(box);
            if (aabb != null) {
                safeBoxes.add(aabb);
            }
        }
        // The revision is stored as given, with no comparison against the current one.
        snapshot = new Snapshot(revision, dimension, List.copyOf(safeBoxes));
    }

    public static void clear() {
        snapshot = Snapshot.empty();
    }

    public static List<VoxelShape> collect(ResourceLocation dimension, AABB currentBox, AABB sweptBox) {
        // Reading the field once means a concurrent replace cannot change the snapshot partway
        // through the loop.
        Snapshot localSnapshot = snapshot;
        // After clear the stored dimension is null, so equals fails and the result is empty.
        if (dimension == null || currentBox == null || sweptBox == null ||
                !dimension.equals(localSnapshot.dimension) || localSnapshot.boxes.isEmpty()) {
            return List.of();
        }

        List<VoxelShape> shapes = new ArrayList<>();
        for (AABB box : localSnapshot.boxes) {
            // A box yields a shape only when sweptBox.m_82381_ accepts it and currentBox.m_82381_
            // does not, so boxes the current box already matches add nothing.
            if (sweptBox.m_82381_(box) && !currentBox.m_82381_(box)) {
                shapes.add(Shapes.m_83064_(box));
            }
        }
        return shapes;
    }

    public static List<AABB> boxesNear(ResourceLocation dimension, AABB area, int maxBoxes) {
        Snapshot localSnapshot = snapshot;
        // A maxBoxes of zero or less returns an empty list straight away.
        if (dimension == null || area == null || maxBoxes <= 0 ||
                !dimension.equals(localSnapshot.dimension) || localSnapshot.boxes.isEmpty()) {
            return List.of();
        }

        List<AABB> boxes = new ArrayList<>();
        for (AABB box : localSnapshot.boxes) {
            if (!area.m_82381_(box)) {
                continue;
            }

            boxes.add(box);
            // Matches are taken in snapshot order; with maxBoxes 3 and five matching boxes, only
            // the first three are returned.
            if (boxes.size() >= maxBoxes) {
                break;
            }
        }
        return boxes;
    }

    public static int boxCount() {
        return snapshot.boxes.size();
    }

    public static long revision() {
        return snapshot.revision;
    }

    private static AABB toSafeAabb(BoundaryWindowSnapshotPacket.BoundaryBox box) {
        // NaN or infinite coordinates reject the whole box.
        if (box == null ||
                !isFinite(box.minX()) || !isFinite(box.minY()) || !isFinite(box.minZ()) ||
                !isFinite(box.maxX()) || !isFinite(box.maxY()) || !isFinite(box.maxZ())) {
            return null;
        }
        // A zero or negative size on any axis rejects the box.
        if (box.maxX() <= box.minX() || box.maxY() <= box.minY() || box.maxZ() <= box.minZ()) {
            return null;
        }
        // With minX 0 and maxX 128.5 the width is 128.5, which is over MAX_EXTENT, so the box is
        // dropped.
        if (box.maxX() - box.minX() > MAX_EXTENT ||
                box.maxY() - box.minY() > MAX_EXTENT ||
                box.maxZ() - box.minZ() > MAX_EXTENT) {
            return null;
        }
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private record Snapshot(long revision, ResourceLocation dimension, List<AABB> boxes) {
        private static Snapshot empty() {
            return new Snapshot(0, null, List.of());
        }
    }
}

/*
 * Carries boxes from server to client together with the revision and dimension they belong to. On
 * the wire the revision comes first as a long, followed by the dimension id as a bounded string, a
 * box count, and six doubles per box in min-then-max order. Decoding limits the count to
 * MAX_BOUNDARY_BOXES and requires every coordinate to be finite. The client handler passes all
 * three values to ClientPacketBridge.
 */
package com.briletra.otherstages.network.packets;

import com.briletra.otherstages.network.ClientPacketBridge;
import com.briletra.otherstages.network.PacketLimits;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class BoundaryWindowSnapshotPacket {
    private final long revision;
    private final ResourceLocation dimension;
    private final List<BoundaryBox> boxes;

    public BoundaryWindowSnapshotPacket(long revision, ResourceLocation dimension, List<BoundaryBox> boxes) {
        this.revision = revision;
        this.dimension = dimension;
        // Boxes are copied into an immutable list, and null becomes an empty list.
        this.boxes = boxes != null ? List.copyOf(boxes) : List.of();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(revision);
        // dimension must be non-null here, because toString is called on it.
        PacketLimits.writeUtf(buffer, dimension.toString(), PacketLimits.MAX_RESOURCE_ID_LENGTH);
        // The count and the loop share the same cap, so the reader finds exactly as many boxes as
        // announced.
        buffer.m_130130_(Math.min(boxes.size(), PacketLimits.MAX_BOUNDARY_BOXES));
        for (int i = 0; i < boxes.size() && i < PacketLimits.MAX_BOUNDARY_BOXES; i++) {
            BoundaryBox box = boxes.get(i);
            buffer.writeDouble(box.minX());
            buffer.writeDouble(box.minY());
            buffer.writeDouble(box.minZ());
            buffer.writeDouble(box.maxX());
            buffer.writeDouble(box.maxY());
            buffer.writeDouble(box.maxZ());
        }
    }

    public static BoundaryWindowSnapshotPacket decode(FriendlyByteBuf buffer) {
        long revision = buffer.readLong();
        ResourceLocation dimension = PacketLimits.readResourceLocation(buffer, "dimension");
        int count = PacketLimits.readBoundedVarInt(buffer, "boxes", PacketLimits.MAX_BOUNDARY_BOXES);
        List<BoundaryBox> boxes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double[] values = new double[6];
            for (int j = 0; j < values.length; j++) {
                values[j] = buffer.readDouble();
                // Each value is checked for finiteness as it is read, before its box is built.
                PacketLimits.requireFinite(values[j], "box");
            }
            boxes.add(new BoundaryBox(values[0], values[1], values[2], values[3], values[4], values[5]));
        }
        return new BoundaryWindowSnapshotPacket(revision, dimension, boxes);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketBridge.handleBoundaryWindowSnapshot(revision, dimension, boxes);
            });
        });
        context.setPacketHandled(true);
    }

    /**
     * The corners are written and read in this declaration order.
     */
    public record BoundaryBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}

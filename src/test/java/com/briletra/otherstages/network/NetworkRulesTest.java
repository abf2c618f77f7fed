/*
 * Checks the network layer's input rules: a request rate limiter kept per player and per request
 * type, and the decoders of four packet types. Each decoder must refuse a count or string above
 * the PacketLimits values. The BiomeWarningPacket encoder must keep its own output within them.
 */
package com.briletra.otherstages.network;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.network.RequestRateLimiter.RequestType;
import com.briletra.otherstages.network.packets.BiomeWarningPacket;
import com.briletra.otherstages.network.packets.StageProgressSnapshotPacket;
import com.briletra.otherstages.network.packets.StageUnlockedPacket;
import com.briletra.otherstages.network.packets.SyncPlayerStagesPacket;

import io.netty.buffer.Unpooled;
import java.util.Collections;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class NetworkRulesTest {

    /**
     * Each case gets its own unpooled buffer, so one decode cannot move another's read position.
     */
    private static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void requestWithinCooldownIsRefusedPerPlayerAndType() {
        UUID dev = UUID.randomUUID();
        UUID other = UUID.randomUUID();

        // Worked example: a request is allowed at 100, refused at 119 and allowed again at 120. So
        // the wait after an allowed request is 20, and the refusal at 119 did not restart it.
        // Other players and other request types are counted apart, and random UUIDs keep state the
        // static limiter holds from other tests out of the way.
        assertTrue(RequestRateLimiter.allow(dev, RequestType.STAGE_PROGRESS, 100));
        assertFalse(RequestRateLimiter.allow(dev, RequestType.STAGE_PROGRESS, 119));
        assertTrue(RequestRateLimiter.allow(other, RequestType.STAGE_PROGRESS, 119));
        assertTrue(RequestRateLimiter.allow(dev, RequestType.BOUNDARY_RESYNC, 119));
        assertTrue(RequestRateLimiter.allow(dev, RequestType.STAGE_PROGRESS, 120));
    }

    @Test
    void decodedPacketWithOversizedListOrTextIsRefused() {
        FriendlyByteBuf entries = buf();
        // Only the count is written, with no entries, so the decoder must refuse it from the count
        // alone; reading entries would run off the end of the buffer.
        entries.m_130130_(PacketLimits.MAX_PROGRESS_ENTRIES + 1);
        assertThrows(IllegalArgumentException.class, () -> StageProgressSnapshotPacket.decode(entries));

        FriendlyByteBuf stages = buf();
        stages.m_130077_(UUID.randomUUID());
        stages.writeInt(1025);
        assertThrows(IllegalArgumentException.class, () -> SyncPlayerStagesPacket.decode(stages));

        FriendlyByteBuf hints = buf();
        hints.writeBoolean(true);
        hints.m_130072_("Desert", 256);
        hints.m_130072_("Iron Age", 256);
        hints.m_130130_(PacketLimits.MAX_HINT_COUNT + 1);
        assertThrows(IllegalArgumentException.class, () -> BiomeWarningPacket.decode(hints));

        FriendlyByteBuf name = buf();
        // Passing Integer.MAX_VALUE as the writer's limit lets the over-long name be written,
        // leaving the decoder to refuse it.
        name.m_130072_("x".repeat(PacketLimits.MAX_NAME_LENGTH + 1), Integer.MAX_VALUE);
        assertThrows(IllegalArgumentException.class, () -> StageUnlockedPacket.decode(name));

        // The encoder clamps its own lists, so what it writes stays decodable.
        FriendlyByteBuf clamped = buf();
        new BiomeWarningPacket("Desert", "Iron Age", Collections.nCopies(40, "hint"), 0).encode(clamped);
        assertDoesNotThrow(() -> BiomeWarningPacket.decode(clamped));
    }
}

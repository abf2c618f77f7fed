/*
 * Holds caps and checked readers for packet decoding, so an oversized or malformed packet throws
 * an IllegalArgumentException naming the field instead of producing huge counts, long strings or
 * non-finite numbers.
 */
package com.briletra.otherstages.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class PacketLimits {
    public static final int MAX_STAGE_COUNT = 1024;
    public static final int MAX_PROGRESS_ENTRIES = 1024;
    public static final int MAX_HINT_COUNT = 32;
    public static final int MAX_BOUNDARY_BOXES = 1024;

    public static final int MAX_STAGE_ID_LENGTH = 128;
    public static final int MAX_NAME_LENGTH = 256;
    public static final int MAX_DESCRIPTION_LENGTH = 2048;
    public static final int MAX_HINT_LENGTH = 512;
    public static final int MAX_COLOR_LENGTH = 16;
    public static final int MAX_RESOURCE_ID_LENGTH = 256;
    public static final int MAX_ZONE_TYPE_LENGTH = 32;

    public static final int MAX_WARNING_DURATION_MS = 120_000;
    public static final int MAX_WARNING_SECONDS = 3_600;

    private PacketLimits() {
    }

    public static int readBoundedVarInt(FriendlyByteBuf buf, String field, int maxInclusive) {
        return requireRange(buf.m_130242_(), field, maxInclusive);
    }

    public static int readBoundedInt(FriendlyByteBuf buf, String field, int maxInclusive) {
        return requireRange(buf.readInt(), field, maxInclusive);
    }

    /**
     * maxLength is passed to the buffer read and is checked again on the returned string, so a
     * longer result throws instead of being returned.
     */
    public static String readUtf(FriendlyByteBuf buf, String field, int maxLength) {
        String value = buf.m_130136_(maxLength);
        if (value.length() > maxLength) {
            throw new IllegalArgumentException(field + " exceeds max length " + maxLength);
        }
        return value;
    }

    /**
     * A null value is written as an empty string, so the matching read returns an empty string
     * rather than null.
     */
    public static void writeUtf(FriendlyByteBuf buf, String value, int maxLength) {
        buf.m_130072_(value != null ? value : "", maxLength);
    }

    /**
     * The limit applies to the full string form, namespace and path together; for example,
     * "otherstages:main" counts as 16 characters.
     */
    public static ResourceLocation readResourceLocation(FriendlyByteBuf buf, String field) {
        ResourceLocation value = buf.m_130281_();
        if (value.toString().length() > MAX_RESOURCE_ID_LENGTH) {
            throw new IllegalArgumentException(field + " exceeds max length " + MAX_RESOURCE_ID_LENGTH);
        }
        return value;
    }

    public static void requireFinite(double value, String field) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(field + " must be finite");
        }
    }

    /**
     * The check covers both ends. With maxInclusive 1024, the values -1 and 1025 throw, while 0
     * and 1024 are returned unchanged, so a decoded count can be used directly as a size.
     */
    public static int requireRange(int value, String field, int maxInclusive) {
        if (value < 0 || value > maxInclusive) {
            throw new IllegalArgumentException(field + " out of range: " + value);
        }
        return value;
    }
}

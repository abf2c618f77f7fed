/*
 * Keeps running totals of boundary queries and shapes plus a ring of the last 512 query durations.
 * recordQuery and recordShape update the counters from any thread through atomics; snapshot reads
 * them and derives the average and the 50th, 95th and 99th percentiles from a sorted copy of the
 * ring. clear resets everything.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.access.ZoneRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class BoundaryMetrics {
    private static final int SAMPLE_WINDOW = 512;
    private static final AtomicLong QUERIES = new AtomicLong();
    private static final AtomicLong SHAPES = new AtomicLong();
    private static final AtomicLong TOTAL_NANOS = new AtomicLong();
    private static final AtomicLong SAMPLE_CURSOR = new AtomicLong();
    /**
     * Ring buffer written at SAMPLE_CURSOR modulo SAMPLE_WINDOW, so sample 512 overwrites slot 0.
     */
    private static final long[] QUERY_NANOS = new long[SAMPLE_WINDOW];

    private BoundaryMetrics() {
    }

    public static void recordQuery(long nanos, int shapeCount) {
        // Negative durations are stored as zero, which copySamples then drops.
        long safeNanos = Math.max(0L, nanos);
        QUERIES.incrementAndGet();
        TOTAL_NANOS.addAndGet(safeNanos);
        long index = SAMPLE_CURSOR.getAndIncrement();
        QUERY_NANOS[Math.floorMod(index, SAMPLE_WINDOW)] = safeNanos;
    }

    /**
     * Increments the shape total; the zone argument does not affect the count.
     */
    public static void recordShape(ZoneRef zone) {
        SHAPES.incrementAndGet();
    }

    public static Snapshot snapshot() {
        long queries = QUERIES.get();
        long totalNanos = TOTAL_NANOS.get();
        long[] samples = copySamples();
        return new Snapshot(
                queries,
                SHAPES.get(),
                queries == 0L ? 0L : totalNanos / queries,
                percentile(samples, 0.50D),
                percentile(samples, 0.95D),
                percentile(samples, 0.99D));
    }

    public static void clear() {
        QUERIES.set(0L);
        SHAPES.set(0L);
        TOTAL_NANOS.set(0L);
        SAMPLE_CURSOR.set(0L);
        Arrays.fill(QUERY_NANOS, 0L);
    }

    private static long[] copySamples() {
        // Cursor only sizes the list; the scan always covers the whole array.
        long cursor = Math.min(SAMPLE_CURSOR.get(), SAMPLE_WINDOW);
        ArrayList<Long> values = new ArrayList<>((int) cursor);
        for (long value : QUERY_NANOS) {
            // Zero marks an empty slot after clear or startup, so zero-length queries are excluded
            // from percentiles too.
            if (value > 0L) {
                values.add(value);
            }
        }
        long[] copy = new long[values.size()];
        for (int i = 0; i < values.size(); i++) {
            copy[i] = values.get(i);
        }
        Arrays.sort(copy);
        return copy;
    }

    private static long percentile(long[] sortedSamples, double percentile) {
        if (sortedSamples.length == 0) {
            return 0L;
        }
        // Nearest-rank index: with 10 samples p50 gives ceil(5.0) minus 1 = 4, the fifth value,
        // and p95 gives ceil(9.5) minus 1 = 9, the largest.
        int index = (int) Math.ceil(percentile * sortedSamples.length) - 1;
        return sortedSamples[Math.max(0, Math.min(index, sortedSamples.length - 1))];
    }

    public record Snapshot(long queries, long shapes, long averageNanos, long p50Nanos, long p95Nanos, long p99Nanos) {
    }
}

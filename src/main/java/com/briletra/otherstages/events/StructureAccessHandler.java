/*
 * Decides, for each server player, whether they stand inside a structure their stages do not
 * allow, and cancels interactions, attacks, block breaks, block placements and ender pearl
 * landings aimed at such structures. Each player tick gathers monitored structure candidates,
 * scores every nearby structure start by how many sample points of the player's box fall inside
 * detection boxes built from its pieces, and keeps the best accepted match. The blocked structure
 * found is stored per UUID, so entry and exit feedback is sent only when it changes. Detection
 * boxes are cached per structure start and pruned by tick age. The same candidate and box code
 * also serves event target checks and the thin boundary slabs used for collision.
 */
package com.briletra.otherstages.events;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.access.AccessAction;
import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.AccessFeedbackService;
import com.briletra.otherstages.access.DenialReason;
import com.briletra.otherstages.access.PlayerAccessContext;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.access.ZoneRef;
import com.briletra.otherstages.access.ZoneType;
import com.briletra.otherstages.boundary.BoundaryContact;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.packets.StructureWarningPacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StructureAccessHandler {
    /**
     * Last blocked structure id per player UUID. An entry exists only while the latest completed
     * scan's best match was blocked; the event fallback and the public getters read it.
     */
    private static final Map<UUID, ResourceLocation> playersInBlockedStructures = new ConcurrentHashMap<>();
    /**
     * Block position of each player's last completed scan. It is written together with
     * lastStructureScanTicks in recordStructureScan and read by shouldScanForStructure.
     */
    private static final Map<UUID, BlockPos> lastStructureScanPositions = new ConcurrentHashMap<>();
    /**
     * Tick of each player's last completed scan. A missing entry, as after logout or reset, makes
     * the next tick scan at once.
     */
    private static final Map<UUID, Long> lastStructureScanTicks = new ConcurrentHashMap<>();

    /**
     * Rescan interval for a player who has not moved: with 40, a standing player outside blocked
     * structures is checked at most once every 40 ticks.
     */
    private static final long STRUCTURE_SCAN_HEARTBEAT_TICKS = 40L;
    /**
     * Distance from the last scanned position, as measured by the call in shouldScanForStructure,
     * at which a moving player is rescanned before the heartbeat runs out.
     */
    private static final int STRUCTURE_SCAN_MOVE_THRESHOLD = 4;

    /**
     * Chunk radius used by every structure search here: offsets -2 to 2 on both axes give a 5 by 5
     * square of 25 chunks around the center chunk.
     */
    private static final int STRUCTURE_SEARCH_CHUNK_RADIUS = 2;
    /**
     * The entry thresholds below are read only by isAcceptedStructureMatch. A match with no
     * precise or fill hits needs at least this many surface fallback hits.
     */
    private static final int STRUCTURE_ENTRY_SURFACE_MATCH_THRESHOLD = 2;
    /**
     * The expanded-box path needs at least 4 sample points inside expanded boxes, plus the two
     * distance limits that follow.
     */
    private static final int STRUCTURE_ENTRY_EXPANDED_MATCH_THRESHOLD = 4;
    private static final double STRUCTURE_ENTRY_MAX_HORIZONTAL_DISTANCE = 1.75;
    private static final double STRUCTURE_ENTRY_MAX_VERTICAL_DISTANCE = 2.5;
    /**
     * The sticky limits apply only to the structure the player was already blocked in, and they
     * are looser than the entry limits.
     */
    private static final int STRUCTURE_STICKY_MIN_BOX_MATCHES = 1;
    private static final double STRUCTURE_STICKY_MAX_HORIZONTAL_DISTANCE = 3.5;
    private static final double STRUCTURE_STICKY_MAX_VERTICAL_DISTANCE = 4.5;
    /**
     * The grace values pad detection boxes: 5 blocks above, 1 block below and 5 blocks on each
     * horizontal side.
     */
    private static final int STRUCTURE_TOP_GRACE_BLOCKS = 5;
    private static final int STRUCTURE_BOTTOM_GRACE_BLOCKS = 1;
    private static final int STRUCTURE_HORIZONTAL_GRACE_BLOCKS = 5;

    /**
     * Gap filling compares every pair of precise boxes, so 96 boxes means 96*95/2 = 4560 pairs.
     * Starts with more boxes than this, or with fewer than 2, get no fill boxes.
     */
    private static final int STRUCTURE_GAP_FILL_MAX_SOURCE_BOXES = 96;
    private static final double STRUCTURE_GAP_FILL_MAX_HORIZONTAL_DISTANCE = 10.0;
    private static final double STRUCTURE_GAP_FILL_MAX_FLOOR_DELTA = 4.0;
    private static final double STRUCTURE_GAP_FILL_BOTTOM_GRACE = 1.0;
    /**
     * Fill boxes reach this far above the higher of the two floors they bridge, the same 5 blocks
     * as the top grace.
     */
    private static final double STRUCTURE_GAP_FILL_HEIGHT = STRUCTURE_TOP_GRACE_BLOCKS;
    /**
     * The vertical entrance values shape the shaft and tunnel boxes built from fields read
     * reflectively from entrance pieces.
     */
    private static final int VERTICAL_ENTRANCE_TOP_GRACE_BLOCKS = 4;
    private static final double VERTICAL_ENTRANCE_SHAFT_HALF_WIDTH = 3.5D;
    private static final double VERTICAL_ENTRANCE_TUNNEL_HALF_WIDTH = 2.5D;
    private static final int VERTICAL_ENTRANCE_TUNNEL_START_OFFSET = 2;
    private static final int VERTICAL_ENTRANCE_TUNNEL_HEIGHT = 5;
    /**
     * A piece counts as oversized only if it spans at least 32 blocks on X and on Z and at least
     * 16 on Y, all spans counted inclusively.
     */
    private static final int OVERSIZED_VERTICAL_PIECE_MIN_HORIZONTAL_SPAN = 32;
    private static final int OVERSIZED_VERTICAL_PIECE_MIN_VERTICAL_SPAN = 16;
    private static final double OVERSIZED_VERTICAL_PIECE_CORE_HALF_WIDTH = 3.5D;
    private static final double OVERSIZED_VERTICAL_PIECE_PERIMETER_THICKNESS = 4.0D;
    private static final double OVERSIZED_VERTICAL_PIECE_TOP_SURFACE_DEPTH = 5.0D;
    /**
     * Open surface fallback boxes are built only for starts with at least 3 precise boxes whose
     * padded footprint is at least 16 wide on one horizontal axis.
     */
    private static final int OPEN_SURFACE_STRUCTURE_MIN_PIECES = 3;
    private static final int OPEN_SURFACE_STRUCTURE_MIN_SPAN = 16;
    private static final double OPEN_SURFACE_STRUCTURE_MAX_FLOOR_DELTA = 12.0;
    private static final double OPEN_SURFACE_STRUCTURE_SURFACE_BOTTOM_GRACE = 2.0;
    private static final double OPEN_SURFACE_STRUCTURE_SURFACE_HEIGHT = 8.0;
    private static final double OPEN_SURFACE_STRUCTURE_HORIZONTAL_PADDING = 1.5;
    /**
     * Surface fallback hits are dropped when the player box is farther than 16 blocks horizontally
     * from every precise box.
     */
    private static final double OPEN_SURFACE_STRUCTURE_MAX_HORIZONTAL_DISTANCE = 16.0;
    /**
     * Thickness of each boundary slab, 1/16 of a block, clamped further for boxes thinner than two
     * slabs.
     */
    private static final double STRUCTURE_BOUNDARY_SURFACE_THICKNESS = 0.0625;
    /**
     * Inset applied to the player box on X and Z and to the top sample height, so sample points
     * sit just inside the box edges.
     */
    private static final double SAMPLE_INSET = 0.05;

    /**
     * Cache entries not touched for 1200 ticks are dropped when a prune runs.
     */
    private static final long STRUCTURE_GEOMETRY_CACHE_TTL_TICKS = 1200L;
    /**
     * A prune runs at most every 200 ticks unless the cache has grown past its size limit.
     */
    private static final long STRUCTURE_GEOMETRY_CACHE_PRUNE_INTERVAL_TICKS = 200L;
    /**
     * If the cache still holds more than 512 entries after dropping stale ones, it is cleared
     * entirely.
     */
    private static final int STRUCTURE_GEOMETRY_CACHE_MAX_ENTRIES = 512;
    /**
     * Detection boxes keyed by dimension, structure id, start chunk, start bounds and piece count,
     * shared by tick scans, target checks and boundary queries.
     */
    private static final Map<StructureGeometryCacheKey, CachedPieceDetectionBoxes> structureDetectionCache = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE means no prune has run yet, so the first call to pruneStructureDetectionCache
     * always prunes.
     */
    private static volatile long lastStructureCachePruneTick = Long.MIN_VALUE;

    /**
     * Runs every tick for every player and keeps the per-player blocked structure state up to
     * date, firing entry and exit feedback when that state changes.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work is done once per tick, in the END phase. The cast to ServerPlayer below relies on
        // the second condition having screened out the remaining players.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        UUID playerUUID = player.m_20148_();
        BlockPos currentPos = player.m_20183_();
        long currentTick = player.m_9236_().m_46467_();

        // Any exception is logged and swallowed, so recordStructureScan is skipped and the next
        // tick scans again.
        try {
            // Read before any scan so the sticky rules and the change detection below compare
            // against the state from the previous scan.
            ResourceLocation previousBlockedStructure = playersInBlockedStructures.get(playerUUID);

            // With no structure restrictions at all, a stored blocked structure is cleared and its
            // exit feedback sent. The scan record is left untouched in this case.
            if (!StageManager.hasStructureRestrictions()) {
                if (previousBlockedStructure != null) {
                    onPlayerExitBlockedStructure(player, previousBlockedStructure);
                    playersInBlockedStructures.remove(playerUUID);
                }
                return;
            }

            // The level is fetched from the server by the player's dimension key, not taken from
            // the player directly; a null result skips the tick.
            ServerLevel level = Objects.requireNonNull(event.player.m_20194_())
                .m_129880_(player.m_9236_().m_46472_());
            if (level == null) {
                return;
            }

            // While inside a blocked structure the player is rescanned every tick; otherwise scans are throttled.
            if (previousBlockedStructure == null && !shouldScanForStructure(playerUUID, currentPos, currentTick)) {
                return;
            }

            StructureManager structureManager = level.m_215010_();
            Registry<Structure> structureRegistry = level.m_9598_().m_175515_(Registries.f_256944_);
            // Pruning runs before boxes are requested, so the lookups below never read entries
            // that the prune would have dropped.
            pruneStructureDetectionCache(level.m_46467_());
            ResourceLocation currentBlockedStructure = null;
            PlayerAccessContext accessContext = PlayerAccessContext.from(player);
            ChunkPos playerChunk = player.m_146902_();
            StructureSpatialContext spatialContext = createStructureSpatialContext(player);
            StructureMatch bestMatch = null;

            // Candidates come back sorted by id, so matches that tie on every other field resolve
            // the same way each tick.
            List<StructureCandidate> candidates = collectStructureCandidates(structureManager, structureRegistry, playerChunk, spatialContext);
            for (StructureCandidate candidate : candidates) {
                // Blocked is decided with the REMAIN action, so a structure can count as blocked
                // for staying inside it independently of the ENTER rule used for collision.
                boolean blocked = !ZoneAccessService.evaluateStructure(
                    accessContext,
                    candidate.structureHolder(),
                    candidate.structureId(),
                    AccessAction.REMAIN
                ).allowed();

                // Passing the previous blocked id lets the structure the player is already in stay
                // matched under the looser sticky limits.
                StructureMatch match = findBestMatchForStructure(
                    level,
                    structureManager,
                    playerChunk,
                    spatialContext,
                    candidate,
                    blocked,
                    previousBlockedStructure
                );

                // The best match is taken over allowed and blocked candidates alike, so the player
                // counts as in a blocked structure only when the strongest match is blocked.
                if (isBetterMatch(match, bestMatch)) {
                    bestMatch = match;
                }
            }

            if (bestMatch != null && bestMatch.blocked()) {
                currentBlockedStructure = bestMatch.structureId();
            }

            // Entry feedback is sent only when the id changes, so moving from one blocked
            // structure to another triggers entry for the new one without an exit for the old.
            if (currentBlockedStructure != null) {
                if (!currentBlockedStructure.equals(previousBlockedStructure)) {
                    onPlayerEnterBlockedStructure(player, bestMatch.structureHolder(), currentBlockedStructure);
                }
                playersInBlockedStructures.put(playerUUID, currentBlockedStructure);
            } else if (previousBlockedStructure != null) {
                onPlayerExitBlockedStructure(player, previousBlockedStructure);
                playersInBlockedStructures.remove(playerUUID);
            }

            // Recorded only after a completed scan, so the throttle measures from the last scan
            // that actually ran.
            recordStructureScan(playerUUID, currentPos, currentTick);

        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error in structure access check for player {}: {}",
                player.m_5446_().getString(), e.getMessage());
        }
    }

    /**
     * Gathers every monitored structure that could apply, keyed by id so that each structure
     * appears once. The first probes are the player's distinct sample points, rounded to block
     * positions.
     */
    private static List<StructureCandidate> collectStructureCandidates(StructureManager structureManager,
                                                                        Registry<Structure> structureRegistry,
                                                                        ChunkPos playerChunk,
                                                                        StructureSpatialContext spatialContext) {
        Map<ResourceLocation, StructureCandidate> candidates = new LinkedHashMap<>();
        HashSet<BlockPos> probePositions = new HashSet<>();

        for (SamplePoint samplePoint : spatialContext.samplePoints()) {
            probePositions.add(BlockPos.m_274561_(samplePoint.x(), samplePoint.y(), samplePoint.z()));
        }

        // Y of the block holding the box's minimum X and Z corner at mid height, so every chunk
        // probe shares one height.
        int chunkProbeY = BlockPos.m_274561_(
            spatialContext.playerBox().f_82288_,
            (spatialContext.playerBox().f_82289_ + spatialContext.playerBox().f_82292_) * 0.5D,
            spatialContext.playerBox().f_82290_
        ).m_123342_();
        // Also probe the center of every chunk in the search radius at the box's mid height.
        for (int chunkOffsetX = -STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetX <= STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetX++) {
            for (int chunkOffsetZ = -STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetZ <= STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetZ++) {
                ChunkPos candidateChunk = new ChunkPos(playerChunk.f_45578_ + chunkOffsetX, playerChunk.f_45579_ + chunkOffsetZ);
                // Chunk probes sit at block offset 8 inside each chunk, so each of the 25 chunks
                // gets one probe.
                probePositions.add(new BlockPos(candidateChunk.m_45604_() + 8, chunkProbeY, candidateChunk.m_45605_() + 8));
            }
        }

        // Structures found at a probe are resolved to registry ids and holders; structures with no
        // registry id are skipped.
        for (BlockPos probePos : probePositions) {
            for (Structure structure : structureManager.m_220522_(probePos).keySet()) {
                ResourceLocation structureId = structureRegistry.m_7981_(structure);
                if (structureId == null) {
                    continue;
                }

                ResourceKey<Structure> structureKey = ResourceKey.m_135785_(Registries.f_256944_, structureId);
                Holder<Structure> structureHolder = structureRegistry.m_203636_(structureKey).orElse(null);
                addMonitoredStructureCandidate(candidates, structureHolder, structureId, structure);
            }
        }

        // Every monitored registry entry is also added, so candidates are not limited to
        // structures found at a probe. putIfAbsent keeps the first entry for each id.
        collectConfiguredStructureCandidates(structureRegistry, candidates);

        // Sorting by the id string gives a fixed order that does not depend on probe iteration
        // order or map order.
        return candidates.values().stream()
            .sorted(Comparator.comparing(candidate -> candidate.structureId().toString()))
            .toList();
    }

    /**
     * Walks the whole structure registry and passes each entry through the monitor check.
     */
    private static void collectConfiguredStructureCandidates(Registry<Structure> structureRegistry,
                                                             Map<ResourceLocation, StructureCandidate> candidates) {
        for (Map.Entry<ResourceKey<Structure>, Structure> entry : structureRegistry.m_6579_()) {
            ResourceLocation structureId = entry.getKey().m_135782_();
            Holder<Structure> structureHolder = structureRegistry.m_203636_(entry.getKey()).orElse(null);
            addMonitoredStructureCandidate(candidates, structureHolder, structureId, entry.getValue());
        }
    }

    /**
     * Structures the StageManager does not monitor are dropped here, so later access checks only
     * see monitored ones.
     */
    private static void addMonitoredStructureCandidate(Map<ResourceLocation, StructureCandidate> candidates,
                                                       Holder<Structure> structureHolder,
                                                       ResourceLocation structureId,
                                                       Structure structure) {
        if (!StageManager.isStructureMonitored(structureHolder, structureId)) {
            return;
        }

        candidates.putIfAbsent(structureId, new StructureCandidate(structureId, structureHolder, structure));
    }

    /**
     * Returns the best accepted match among all starts of one candidate structure in the 25 chunks
     * around playerChunk, or null when none is accepted.
     */
    private static StructureMatch findBestMatchForStructure(ServerLevel level,
                                                            StructureManager structureManager,
                                                            ChunkPos playerChunk,
                                                            StructureSpatialContext spatialContext,
                                                            StructureCandidate candidate,
                                                            boolean blocked,
                                                            ResourceLocation previousBlockedStructure) {
        StructureMatch bestMatch = null;
        // Identity set, because the same start object can be returned for several chunks in the
        // square and should be scored once.
        Set<StructureStart> visitedStarts = Collections.newSetFromMap(new IdentityHashMap<>());
        // Sticky only when this candidate is the structure the player was blocked in during the
        // previous scan.
        boolean stickyStructure = candidate.structureId().equals(previousBlockedStructure);

        for (int chunkOffsetX = -STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetX <= STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetX++) {
            for (int chunkOffsetZ = -STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetZ <= STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetZ++) {
                ChunkPos candidateChunk = new ChunkPos(playerChunk.f_45578_ + chunkOffsetX, playerChunk.f_45579_ + chunkOffsetZ);
                // Starts are filtered by the structure instance itself; starts failing the check
                // on the next line, or already visited, are skipped.
                for (StructureStart start : structureManager.m_220477_(candidateChunk, structure -> structure == candidate.structure())) {
                    if (!start.m_73603_() || !visitedStarts.add(start)) {
                        continue;
                    }

                    StructureMatch match = evaluateStructureStartMatch(
                        level,
                        spatialContext,
                        candidate,
                        blocked,
                        start
                    );

                    // Rejected matches are dropped before ranking, so a weak match cannot displace
                    // a weaker accepted one.
                    if (!isAcceptedStructureMatch(match, stickyStructure)) {
                        continue;
                    }

                    if (isBetterMatch(match, bestMatch)) {
                        bestMatch = match;
                    }
                }
            }
        }

        return bestMatch;
    }

    /**
     * Scores one start by counting sample points that fall in each of its four box lists; a single
     * point can count in several lists.
     */
    private static StructureMatch evaluateStructureStartMatch(ServerLevel level,
                                                              StructureSpatialContext spatialContext,
                                                              StructureCandidate candidate,
                                                              boolean blocked,
                                                              StructureStart start) {
        // Boxes come from the geometry cache when present, otherwise they are built and stored.
        PieceDetectionBoxes detectionBoxes = getPieceDetectionBoxes(level, candidate.structureId(), start);

        int pieceMatches = 0;
        int fillMatches = 0;
        int boxMatches = 0;
        int surfaceMatches = 0;
        for (SamplePoint samplePoint : spatialContext.samplePoints()) {
            double x = samplePoint.x();
            double y = samplePoint.y();
            double z = samplePoint.z();
            if (isInsideAnyBox(detectionBoxes.preciseBoxes(), x, y, z)) {
                pieceMatches++;
            }
            if (isInsideAnyBox(detectionBoxes.fillBoxes(), x, y, z)) {
                fillMatches++;
            }
            if (isInsideAnyBox(detectionBoxes.expandedBoxes(), x, y, z)) {
                boxMatches++;
            }
            if (isInsideAnyBox(detectionBoxes.surfaceFallbackBoxes(), x, y, z)) {
                surfaceMatches++;
            }
        }

        // Horizontal distance is measured against precise boxes only, while vertical distance
        // below uses expanded boxes.
        double horizontalDistance = getHorizontalDistanceToStructure(spatialContext.playerBox(), detectionBoxes.preciseBoxes());
        // Surface hits only count within 16 blocks horizontally, which keeps wide fallback
        // footprints from claiming players far from real pieces.
        if (surfaceMatches > 0 && horizontalDistance > OPEN_SURFACE_STRUCTURE_MAX_HORIZONTAL_DISTANCE) {
            surfaceMatches = 0;
        }

        // A start with no hits in any list yields null, which callers treat as no match.
        if (pieceMatches <= 0 && fillMatches <= 0 && boxMatches <= 0 && surfaceMatches <= 0) {
            return null;
        }

        return new StructureMatch(
            candidate.structureId(),
            candidate.structureHolder(),
            blocked,
            pieceMatches,
            fillMatches,
            boxMatches,
            surfaceMatches,
            horizontalDistance,
            getVerticalDistanceToStructure(spatialContext.playerBox(), detectionBoxes.expandedBoxes())
        );
    }

    /**
     * Builds the sample context from the player's current box, adjusted by -SAMPLE_INSET on X and
     * Z and by zero on Y.
     */
    private static StructureSpatialContext createStructureSpatialContext(ServerPlayer player) {
        AABB playerBox = player.m_20191_().m_82377_(-SAMPLE_INSET, 0.0D, -SAMPLE_INSET);
        return createStructureSpatialContext(playerBox);
    }

    /**
     * Samples a 3 by 3 by 3 grid: min, center and max on X and Z, and bottom, middle and just
     * under the top on Y. The set removes duplicates, so a box with zero width on an axis gives
     * fewer than 27 points.
     */
    private static StructureSpatialContext createStructureSpatialContext(AABB playerBox) {
        double centerX = (playerBox.f_82288_ + playerBox.f_82291_) * 0.5D;
        double centerZ = (playerBox.f_82290_ + playerBox.f_82293_) * 0.5D;
        double[] xs = new double[] {playerBox.f_82288_, centerX, playerBox.f_82291_};
        double[] ys = new double[] {playerBox.f_82289_, (playerBox.f_82289_ + playerBox.f_82292_) * 0.5D, playerBox.f_82292_ - SAMPLE_INSET};
        double[] zs = new double[] {playerBox.f_82290_, centerZ, playerBox.f_82293_};

        HashSet<SamplePoint> points = new HashSet<>();
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    points.add(new SamplePoint(x, y, z));
                }
            }
        }

        // The points come from a HashSet, so their order is unspecified; counts do not depend on
        // order.
        return new StructureSpatialContext(playerBox, List.copyOf(points));
    }

    /**
     * Returns cached boxes for this start if present and refreshes their access tick, otherwise
     * builds them and caches them stamped with the current tick.
     */
    private static PieceDetectionBoxes getPieceDetectionBoxes(ServerLevel level, ResourceLocation structureId, StructureStart start) {
        StructureGeometryCacheKey cacheKey = createStructureGeometryCacheKey(level, structureId, start);
        long currentTick = level.m_46467_();
        CachedPieceDetectionBoxes cachedBoxes = structureDetectionCache.get(cacheKey);
        if (cachedBoxes != null) {
            cachedBoxes.touch(currentTick);
            return cachedBoxes.boxes();
        }

        PieceDetectionBoxes computedBoxes = buildPieceDetectionBoxes(start);
        structureDetectionCache.put(cacheKey, new CachedPieceDetectionBoxes(computedBoxes, currentTick));
        return computedBoxes;
    }

    /**
     * Builds the four box lists for a start: precise piece boxes, fill boxes bridging gaps between
     * pieces, padded copies of both, and an optional open surface box.
     */
    private static PieceDetectionBoxes buildPieceDetectionBoxes(StructureStart start) {
        List<AABB> preciseBoxes = new ArrayList<>();
        // Only elements that are StructurePiece instances contribute; anything else in the piece
        // list is ignored.
        for (Object pieceObject : start.m_73602_()) {
            if (pieceObject instanceof StructurePiece piece) {
                for (AABB preciseBox : getDetectionBoxesForPiece(piece)) {
                    preciseBoxes.add(preciseBox);
                }
            }
        }

        List<AABB> fillBoxes = createGapFillBoxes(preciseBoxes);
        // Expanded boxes pad both precise and fill boxes, so the expanded count also covers gaps
        // between pieces.
        List<AABB> expandedBoxes = new ArrayList<>(preciseBoxes.size() + fillBoxes.size());
        for (AABB preciseBox : preciseBoxes) {
            expandedBoxes.add(expandDetectionBox(preciseBox));
        }
        for (AABB fillBox : fillBoxes) {
            expandedBoxes.add(expandDetectionBox(fillBox));
        }
        List<AABB> surfaceFallbackBoxes = createOpenSurfaceFallbackBoxes(start, preciseBoxes);
        // All four lists are copied into immutable lists, so cached entries cannot be altered by
        // callers.
        return new PieceDetectionBoxes(List.copyOf(preciseBoxes), List.copyOf(fillBoxes), List.copyOf(expandedBoxes), List.copyOf(surfaceFallbackBoxes));
    }

    private static boolean isInsideAnyBox(List<AABB> boxes, double x, double y, double z) {
        for (AABB box : boxes) {
            if (box.m_82393_(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts an inclusive block box to a padded AABB: +1 on each max side to cover the last
     * block, plus the horizontal, bottom and top grace. For X 0 to 15 this gives -5 to 21.
     */
    private static AABB expandStructureBoundingBox(BoundingBox boundingBox) {
        return new AABB(
            boundingBox.m_162395_() - STRUCTURE_HORIZONTAL_GRACE_BLOCKS,
            boundingBox.m_162396_() - STRUCTURE_BOTTOM_GRACE_BLOCKS,
            boundingBox.m_162398_() - STRUCTURE_HORIZONTAL_GRACE_BLOCKS,
            boundingBox.m_162399_() + 1.0D + STRUCTURE_HORIZONTAL_GRACE_BLOCKS,
            boundingBox.m_162400_() + 1.0D + STRUCTURE_TOP_GRACE_BLOCKS,
            boundingBox.m_162401_() + 1.0D + STRUCTURE_HORIZONTAL_GRACE_BLOCKS
        );
    }

    /**
     * Chooses the boxes for one piece: entrance-specific boxes if the piece is a vertical
     * entrance, one precise box for normal pieces, and a set of sub-boxes for oversized tall
     * pieces.
     */
    private static List<AABB> getDetectionBoxesForPiece(StructurePiece piece) {
        List<AABB> verticalEntranceBoxes = createVerticalEntranceDetectionBoxes(piece);
        // Null means the piece is not a vertical entrance; an empty list means it is one but its
        // fields could not be used, and then the piece adds no boxes.
        if (verticalEntranceBoxes != null) {
            return verticalEntranceBoxes;
        }

        BoundingBox boundingBox = piece.m_73547_();
        if (!isOversizedVerticalControlPiece(boundingBox)) {
            return List.of(toPreciseBoundingBox(boundingBox));
        }

        // Large tall pieces are split into a central core, a top layer and four perimeter walls.
        AABB fullBox = toPreciseBoundingBox(boundingBox);
        // Centers count the extra block on the max side: for X 0 to 39 the center is 20.0, so the
        // core spans 16.5 to 23.5.
        double centerX = (boundingBox.m_162395_() + boundingBox.m_162399_() + 1.0D) * 0.5D;
        double centerZ = (boundingBox.m_162398_() + boundingBox.m_162401_() + 1.0D) * 0.5D;
        // For a piece spanning Y 60 to 79, the top layer runs from max(60, 80 - 5) = 75 up to 80,
        // covering the top 5 blocks.
        return List.of(
            fullBox,
            new AABB(
                centerX - OVERSIZED_VERTICAL_PIECE_CORE_HALF_WIDTH,
                boundingBox.m_162396_(),
                centerZ - OVERSIZED_VERTICAL_PIECE_CORE_HALF_WIDTH,
                centerX + OVERSIZED_VERTICAL_PIECE_CORE_HALF_WIDTH,
                boundingBox.m_162400_() + 1.0D,
                centerZ + OVERSIZED_VERTICAL_PIECE_CORE_HALF_WIDTH
            ),
            new AABB(
                boundingBox.m_162395_(),
                Math.max(boundingBox.m_162396_(), boundingBox.m_162400_() + 1.0D - OVERSIZED_VERTICAL_PIECE_TOP_SURFACE_DEPTH),
                boundingBox.m_162398_(),
                boundingBox.m_162399_() + 1.0D,
                boundingBox.m_162400_() + 1.0D,
                boundingBox.m_162401_() + 1.0D
            ),
            createOversizedVerticalPerimeterBox(boundingBox, true, false),
            createOversizedVerticalPerimeterBox(boundingBox, true, true),
            createOversizedVerticalPerimeterBox(boundingBox, false, false),
            createOversizedVerticalPerimeterBox(boundingBox, false, true)
        );
    }

    /**
     * Builds one 4-block-thick wall slab of the piece: xAligned picks an X face, otherwise a Z
     * face, and maxSide picks the high face over the low one.
     */
    private static AABB createOversizedVerticalPerimeterBox(BoundingBox boundingBox,
                                                            boolean xAligned,
                                                            boolean maxSide) {
        double minX = boundingBox.m_162395_();
        double minY = boundingBox.m_162396_();
        double minZ = boundingBox.m_162398_();
        double maxX = boundingBox.m_162399_() + 1.0D;
        double maxY = boundingBox.m_162400_() + 1.0D;
        double maxZ = boundingBox.m_162401_() + 1.0D;

        if (xAligned) {
            // The max and min clamps stop the slab from extending past the opposite face when the
            // piece is thinner than the wall thickness.
            return maxSide
                ? new AABB(Math.max(minX, maxX - OVERSIZED_VERTICAL_PIECE_PERIMETER_THICKNESS), minY, minZ, maxX, maxY, maxZ)
                : new AABB(minX, minY, minZ, Math.min(maxX, minX + OVERSIZED_VERTICAL_PIECE_PERIMETER_THICKNESS), maxY, maxZ);
        }

        return maxSide
            ? new AABB(minX, minY, Math.max(minZ, maxZ - OVERSIZED_VERTICAL_PIECE_PERIMETER_THICKNESS), maxX, maxY, maxZ)
            : new AABB(minX, minY, minZ, maxX, maxY, Math.min(maxZ, minZ + OVERSIZED_VERTICAL_PIECE_PERIMETER_THICKNESS));
    }

    /**
     * Entrance pieces are recognised by a class name ending in ".VerticalEntrance"; any other
     * piece returns null and falls through to the normal paths.
     */
    private static List<AABB> createVerticalEntranceDetectionBoxes(StructurePiece piece) {
        if (!piece.getClass().getName().endsWith(".VerticalEntrance")) {
            return null;
        }

        // The entrance geometry is read reflectively from the piece's own fields.
        try {
            // A missing field raises a ReflectiveOperationException, caught below, and the piece
            // then contributes no boxes.
            boolean hasTunnel = readBooleanField(piece, "hasTunnel");
            BlockPos centerPos = readField(piece, "centerPos", BlockPos.class);
            int localYEnd = readIntField(piece, "localYEnd");
            int tunnelFloorAltitude = readIntField(piece, "tunnelFloorAltitude");
            int tunnelLength = readIntField(piece, "tunnelLength");
            Direction tunnelDirection = readField(piece, "tunnelDirection", Direction.class);
            // A missing center or a negative localYEnd also gives an empty list rather than a
            // guessed box.
            if (centerPos == null || localYEnd < 0) {
                return List.of();
            }

            List<AABB> boxes = new ArrayList<>(2);
            boxes.add(createVerticalEntranceShaftBox(piece.m_73547_(), centerPos, localYEnd));

            // The tunnel box is added only when the piece reports a tunnel with a direction and a
            // positive length.
            if (hasTunnel && tunnelDirection != null) {
                AABB surfaceTunnelBox = createVerticalEntranceTunnelBox(
                    piece.m_73547_(),
                    centerPos,
                    tunnelDirection,
                    tunnelFloorAltitude,
                    tunnelLength
                );
                if (surfaceTunnelBox != null) {
                    boxes.add(surfaceTunnelBox);
                }
            }

            return List.copyOf(boxes);
        } catch (ReflectiveOperationException exception) {
            OtherStagesMod.LOGGER.debug("Failed to read vertical entrance metadata for {}", piece.getClass().getName(), exception);
            return List.of();
        }
    }

    /**
     * Builds a 7-block-wide square column around the entrance center. For centerPos X 100, Z 200,
     * minY 30 and localYEnd 20 it spans X 97 to 104, Z 196.5 to 203.5 and Y 30 to 55 (30 + 20 + 1
     * + 4).
     */
    private static AABB createVerticalEntranceShaftBox(BoundingBox boundingBox, BlockPos centerPos, int localYEnd) {
        double centerX = centerPos.m_123341_() + 0.5D;
        double centerZ = centerPos.m_123343_() + 0.5D;
        double minY = boundingBox.m_162396_();
        double maxY = boundingBox.m_162396_() + localYEnd + 1.0D + VERTICAL_ENTRANCE_TOP_GRACE_BLOCKS;
        return new AABB(
            centerX - VERTICAL_ENTRANCE_SHAFT_HALF_WIDTH,
            minY,
            centerZ - VERTICAL_ENTRANCE_SHAFT_HALF_WIDTH,
            centerX + VERTICAL_ENTRANCE_SHAFT_HALF_WIDTH,
            maxY,
            centerZ + VERTICAL_ENTRANCE_SHAFT_HALF_WIDTH
        );
    }

    /**
     * Builds the tunnel box from two positions derived from centerPos along tunnelDirection, 2 and
     * tunnelLength + 2 steps out. A length of zero or less gives null.
     */
    private static AABB createVerticalEntranceTunnelBox(BoundingBox boundingBox,
                                                        BlockPos centerPos,
                                                        Direction tunnelDirection,
                                                        int tunnelFloorAltitude,
                                                        int tunnelLength) {
        if (tunnelLength <= 0) {
            return null;
        }

        BlockPos tunnelStart = centerPos.m_5484_(tunnelDirection, VERTICAL_ENTRANCE_TUNNEL_START_OFFSET);
        BlockPos tunnelEnd = centerPos.m_5484_(tunnelDirection, tunnelLength + VERTICAL_ENTRANCE_TUNNEL_START_OFFSET);
        // The tunnel floor is relative to the piece's minimum Y, and the box is 5 blocks tall from
        // there.
        double minY = boundingBox.m_162396_() + tunnelFloorAltitude;
        double maxY = minY + VERTICAL_ENTRANCE_TUNNEL_HEIGHT;

        // Along X, the box spans the two X values padded half a block outward on the low side and
        // 1.5 on the high side, and a 5-block band around the center on Z. For start X 102 and end
        // X 110 that gives X 101.5 to 111.5.
        if (tunnelDirection.m_122434_() == Direction.Axis.X) {
            return new AABB(
                Math.min(tunnelStart.m_123341_(), tunnelEnd.m_123341_()) - 0.5D,
                minY,
                centerPos.m_123343_() + 0.5D - VERTICAL_ENTRANCE_TUNNEL_HALF_WIDTH,
                Math.max(tunnelStart.m_123341_(), tunnelEnd.m_123341_()) + 1.5D,
                maxY,
                centerPos.m_123343_() + 0.5D + VERTICAL_ENTRANCE_TUNNEL_HALF_WIDTH
            );
        }

        // Along Z, the same layout is applied with the axes swapped.
        return new AABB(
            centerPos.m_123341_() + 0.5D - VERTICAL_ENTRANCE_TUNNEL_HALF_WIDTH,
            minY,
            Math.min(tunnelStart.m_123343_(), tunnelEnd.m_123343_()) - 0.5D,
            centerPos.m_123341_() + 0.5D + VERTICAL_ENTRANCE_TUNNEL_HALF_WIDTH,
            maxY,
            Math.max(tunnelStart.m_123343_(), tunnelEnd.m_123343_()) + 1.5D
        );
    }

    /**
     * Inclusive block bounds become an AABB by adding 1 to each max: a box from 0 to 15 covers 0.0
     * to 16.0.
     */
    private static AABB toPreciseBoundingBox(BoundingBox boundingBox) {
        return new AABB(
            boundingBox.m_162395_(),
            boundingBox.m_162396_(),
            boundingBox.m_162398_(),
            boundingBox.m_162399_() + 1.0D,
            boundingBox.m_162400_() + 1.0D,
            boundingBox.m_162401_() + 1.0D
        );
    }

    /**
     * Pads an AABB by the grace values: X 0 to 16 and Y 60 to 70 become X -5 to 21 and Y 59 to 75.
     */
    private static AABB expandDetectionBox(AABB detectionBox) {
        return new AABB(
            detectionBox.f_82288_ - STRUCTURE_HORIZONTAL_GRACE_BLOCKS,
            detectionBox.f_82289_ - STRUCTURE_BOTTOM_GRACE_BLOCKS,
            detectionBox.f_82290_ - STRUCTURE_HORIZONTAL_GRACE_BLOCKS,
            detectionBox.f_82291_ + STRUCTURE_HORIZONTAL_GRACE_BLOCKS,
            detectionBox.f_82292_ + STRUCTURE_TOP_GRACE_BLOCKS,
            detectionBox.f_82293_ + STRUCTURE_HORIZONTAL_GRACE_BLOCKS
        );
    }

    /**
     * Builds one flat zone over a spread-out low-lying structure, reaching from just under its
     * lowest floor to a few blocks above its floors, across its padded footprint.
     */
    private static List<AABB> createOpenSurfaceFallbackBoxes(StructureStart start, List<AABB> preciseBoxes) {
        if (preciseBoxes.size() < OPEN_SURFACE_STRUCTURE_MIN_PIECES) {
            return List.of();
        }

        double minFloorY = Double.POSITIVE_INFINITY;
        for (AABB preciseBox : preciseBoxes) {
            minFloorY = Math.min(minFloorY, preciseBox.f_82289_);
        }
        // Not finite only if a box has a non-finite minimum Y; the size check above means the list
        // is never empty here.
        if (!Double.isFinite(minFloorY)) {
            return List.of();
        }

        double maxFloorY = Double.NEGATIVE_INFINITY;
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        double maxStructureY = Double.NEGATIVE_INFINITY;

        // Only floors within 12 blocks of the lowest floor raise maxFloorY, so a tall upper piece
        // does not lift the surface band. Floors of 64, 66 and 80 give a minimum of 64 and a
        // maximum of 66.
        for (AABB preciseBox : preciseBoxes) {
            if (preciseBox.f_82289_ <= minFloorY + OPEN_SURFACE_STRUCTURE_MAX_FLOOR_DELTA) {
                maxFloorY = Math.max(maxFloorY, preciseBox.f_82289_);
            }

            minX = Math.min(minX, preciseBox.f_82288_);
            minZ = Math.min(minZ, preciseBox.f_82290_);
            maxX = Math.max(maxX, preciseBox.f_82291_);
            maxZ = Math.max(maxZ, preciseBox.f_82293_);
            maxStructureY = Math.max(maxStructureY, preciseBox.f_82292_);
        }

        if (!Double.isFinite(maxFloorY) || !Double.isFinite(minX) || !Double.isFinite(maxStructureY)) {
            return List.of();
        }

        if (maxFloorY - minFloorY > OPEN_SURFACE_STRUCTURE_MAX_FLOOR_DELTA) {
            return List.of();
        }

        double footprintMinX = minX - OPEN_SURFACE_STRUCTURE_HORIZONTAL_PADDING;
        double footprintMinZ = minZ - OPEN_SURFACE_STRUCTURE_HORIZONTAL_PADDING;
        double footprintMaxX = maxX + OPEN_SURFACE_STRUCTURE_HORIZONTAL_PADDING;
        double footprintMaxZ = maxZ + OPEN_SURFACE_STRUCTURE_HORIZONTAL_PADDING;

        // Rejected only when both padded spans are under 16; a footprint from X 0 to 20 pads to
        // -1.5 to 21.5, a span of 23, which is enough on its own.
        if (footprintMaxX - footprintMinX < OPEN_SURFACE_STRUCTURE_MIN_SPAN
            && footprintMaxZ - footprintMinZ < OPEN_SURFACE_STRUCTURE_MIN_SPAN) {
            return List.of();
        }

        // With floors 64 and 66 and a top of 90, Y runs from 62 to min(90, 74) = 74. A structure
        // whose tops lie at or below minY gets no box.
        double minY = minFloorY - OPEN_SURFACE_STRUCTURE_SURFACE_BOTTOM_GRACE;
        double maxY = Math.min(maxStructureY, maxFloorY + OPEN_SURFACE_STRUCTURE_SURFACE_HEIGHT);
        if (maxY <= minY) {
            return List.of();
        }

        return List.of(new AABB(
            footprintMinX,
            minY,
            footprintMinZ,
            footprintMaxX,
            maxY,
            footprintMaxZ
        ));
    }

    /**
     * Tries every unordered pair of precise boxes once (j starts at i + 1), so 3 boxes give 3
     * pairs and at most 3 fill boxes.
     */
    private static List<AABB> createGapFillBoxes(List<AABB> preciseBoxes) {
        if (preciseBoxes.size() < 2 || preciseBoxes.size() > STRUCTURE_GAP_FILL_MAX_SOURCE_BOXES) {
            return List.of();
        }

        List<AABB> fillBoxes = new ArrayList<>();
        for (int i = 0; i < preciseBoxes.size(); i++) {
            AABB firstBox = preciseBoxes.get(i);
            for (int j = i + 1; j < preciseBoxes.size(); j++) {
                AABB fillBox = createGapFillBox(firstBox, preciseBoxes.get(j));
                if (fillBox != null) {
                    fillBoxes.add(fillBox);
                }
            }
        }
        return List.copyOf(fillBoxes);
    }

    /**
     * Bridges two boxes whose floors are within 4 blocks and whose horizontal gap is greater than
     * 0 and at most 10. Boxes that touch or overlap on both axes get no fill box.
     */
    private static AABB createGapFillBox(AABB firstBox, AABB secondBox) {
        double floorDelta = Math.abs(firstBox.f_82289_ - secondBox.f_82289_);
        if (floorDelta > STRUCTURE_GAP_FILL_MAX_FLOOR_DELTA) {
            return null;
        }

        double xGap = getAxisGap(firstBox.f_82288_, firstBox.f_82291_, secondBox.f_82288_, secondBox.f_82291_);
        double zGap = getAxisGap(firstBox.f_82290_, firstBox.f_82293_, secondBox.f_82290_, secondBox.f_82293_);
        // For A at X 0 to 10, Z 0 to 10, floor 64 and B at X 14 to 20, Z 2 to 8, floor 66: the X
        // gap is 4, the Z gap 0, and the distance is 4.
        double horizontalDistance = Math.hypot(xGap, zGap);
        if (horizontalDistance <= 0.0D || horizontalDistance > STRUCTURE_GAP_FILL_MAX_HORIZONTAL_DISTANCE) {
            return null;
        }

        // In that example X bridges 10 to 14 and Z uses the overlap 2 to 8, so the fill box spans
        // Y 63 to 71 (64 - 1 and 66 + 5).
        double[] xRange = createBridgeRange(firstBox.f_82288_, firstBox.f_82291_, secondBox.f_82288_, secondBox.f_82291_);
        double[] zRange = createBridgeRange(firstBox.f_82290_, firstBox.f_82293_, secondBox.f_82290_, secondBox.f_82293_);
        if (xRange == null || zRange == null) {
            return null;
        }

        double minY = Math.min(firstBox.f_82289_, secondBox.f_82289_) - STRUCTURE_GAP_FILL_BOTTOM_GRACE;
        double maxY = Math.max(firstBox.f_82289_, secondBox.f_82289_) + STRUCTURE_GAP_FILL_HEIGHT;
        return new AABB(xRange[0], minY, zRange[0], xRange[1], maxY, zRange[1]);
    }

    /**
     * Distance between two intervals on one axis: zero when they touch or overlap, otherwise the
     * space between them.
     */
    private static double getAxisGap(double firstMin, double firstMax, double secondMin, double secondMax) {
        if (firstMax < secondMin) {
            return secondMin - firstMax;
        }
        if (secondMax < firstMin) {
            return firstMin - secondMax;
        }
        return 0.0D;
    }

    /**
     * Returns the space between two separated intervals, or their overlap when they meet. An
     * overlap of zero width, such as intervals that only share an endpoint, gives null and so no
     * fill box.
     */
    private static double[] createBridgeRange(double firstMin, double firstMax, double secondMin, double secondMax) {
        if (firstMax < secondMin) {
            return new double[] {firstMax, secondMin};
        }
        if (secondMax < firstMin) {
            return new double[] {secondMax, firstMin};
        }

        double overlapMin = Math.max(firstMin, secondMin);
        double overlapMax = Math.min(firstMax, secondMax);
        if (overlapMax <= overlapMin) {
            return null;
        }
        return new double[] {overlapMin, overlapMax};
    }

    /**
     * Spans are inclusive, so a box from 0 to 31 spans 32. A 32 by 16 by 32 piece qualifies; one
     * 31 wide on either horizontal axis does not.
     */
    private static boolean isOversizedVerticalControlPiece(BoundingBox boundingBox) {
        int xSpan = boundingBox.m_162399_() - boundingBox.m_162395_() + 1;
        int ySpan = boundingBox.m_162400_() - boundingBox.m_162396_() + 1;
        int zSpan = boundingBox.m_162401_() - boundingBox.m_162398_() + 1;
        return xSpan >= OVERSIZED_VERTICAL_PIECE_MIN_HORIZONTAL_SPAN
            && zSpan >= OVERSIZED_VERTICAL_PIECE_MIN_HORIZONTAL_SPAN
            && ySpan >= OVERSIZED_VERTICAL_PIECE_MIN_VERTICAL_SPAN;
    }

    /**
     * Reads a primitive int field found anywhere in the piece's class chain.
     */
    private static int readIntField(StructurePiece piece, String fieldName) throws ReflectiveOperationException {
        return findField(piece.getClass(), fieldName).getInt(piece);
    }

    private static boolean readBooleanField(StructurePiece piece, String fieldName) throws ReflectiveOperationException {
        return findField(piece.getClass(), fieldName).getBoolean(piece);
    }

    /**
     * Returns null when the field holds null or a value of another type, so callers only need a
     * null check.
     */
    private static <T> T readField(StructurePiece piece, String fieldName, Class<T> expectedType) throws ReflectiveOperationException {
        Object value = findField(piece.getClass(), fieldName).get(piece);
        if (value == null) {
            return null;
        }
        return expectedType.isInstance(value) ? expectedType.cast(value) : null;
    }

    /**
     * Searches the class and then each superclass for a declared field and makes it accessible. It
     * throws NoSuchFieldException once the chain ends without a match.
     */
    private static Field findField(Class<?> type, String fieldName) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException exception) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * Smallest vertical gap to any expanded box. An empty list leaves infinity, which becomes
     * Double.MAX_VALUE so every distance limit fails.
     */
    private static double getVerticalDistanceToStructure(AABB playerBox, List<AABB> expandedPieceBoxes) {
        double bestDistance = Double.POSITIVE_INFINITY;
        for (AABB expandedPieceBox : expandedPieceBoxes) {
            double distance = getVerticalDistanceToBox(playerBox, expandedPieceBox);
            if (distance < bestDistance) {
                bestDistance = distance;
            }
        }

        return Double.isFinite(bestDistance) ? bestDistance : Double.MAX_VALUE;
    }

    /**
     * Zero when the Y ranges overlap; otherwise the gap above or below. A player box from 70 to
     * 71.8 against a box topping out at 68 gives 2.
     */
    private static double getVerticalDistanceToBox(AABB playerBox, AABB structureBox) {
        if (playerBox.f_82292_ < structureBox.f_82289_) {
            return structureBox.f_82289_ - playerBox.f_82292_;
        }
        if (playerBox.f_82289_ > structureBox.f_82292_) {
            return playerBox.f_82289_ - structureBox.f_82292_;
        }
        return 0.0D;
    }

    /**
     * Smallest horizontal gap to any box. An empty list gives Double.MAX_VALUE, which also clears
     * surface hits in evaluateStructureStartMatch.
     */
    private static double getHorizontalDistanceToStructure(AABB playerBox, List<AABB> structureBoxes) {
        double bestDistance = Double.POSITIVE_INFINITY;
        for (AABB structureBox : structureBoxes) {
            double distance = getHorizontalDistanceToBox(playerBox, structureBox);
            if (distance < bestDistance) {
                bestDistance = distance;
            }
        }
        return Double.isFinite(bestDistance) ? bestDistance : Double.MAX_VALUE;
    }

    /**
     * Straight-line distance from the per-axis gaps: gaps of 3 on X and 4 on Z give 5.
     */
    private static double getHorizontalDistanceToBox(AABB playerBox, AABB structureBox) {
        double xDistance = getAxisGap(playerBox.f_82288_, playerBox.f_82291_, structureBox.f_82288_, structureBox.f_82291_);
        double zDistance = getAxisGap(playerBox.f_82290_, playerBox.f_82293_, structureBox.f_82290_, structureBox.f_82293_);
        return Math.hypot(xDistance, zDistance);
    }

    /**
     * Accepts a match if any sample point is in a precise or fill box; otherwise with at least 2
     * surface hits; otherwise with 4 expanded hits within 1.75 blocks horizontally and 2.5
     * vertically. For example, 4 expanded hits at 1.5 and 2.0 pass, but at a horizontal distance
     * of 3.0 only the sticky rule can accept.
     */
    private static boolean isAcceptedStructureMatch(StructureMatch match, boolean stickyStructure) {
        if (match == null) {
            return false;
        }

        if (match.pieceMatches() > 0 || match.fillMatches() > 0) {
            return true;
        }

        if (match.surfaceMatches() >= STRUCTURE_ENTRY_SURFACE_MATCH_THRESHOLD) {
            return true;
        }

        if (match.boxMatches() >= STRUCTURE_ENTRY_EXPANDED_MATCH_THRESHOLD
            && match.horizontalDistance() <= STRUCTURE_ENTRY_MAX_HORIZONTAL_DISTANCE
            && match.verticalDistance() <= STRUCTURE_ENTRY_MAX_VERTICAL_DISTANCE) {
            return true;
        }

        // A structure the player is already in is kept with looser limits to avoid flickering at its edge.
        return stickyStructure
            && match.boxMatches() >= STRUCTURE_STICKY_MIN_BOX_MATCHES
            && match.horizontalDistance() <= STRUCTURE_STICKY_MAX_HORIZONTAL_DISTANCE
            && match.verticalDistance() <= STRUCTURE_STICKY_MAX_VERTICAL_DISTANCE;
    }

    /**
     * The key includes the start's overall bounds and piece count along with dimension, id and
     * start chunk, so a start whose bounds or piece count differ maps to a fresh entry.
     */
    private static StructureGeometryCacheKey createStructureGeometryCacheKey(ServerLevel level,
                                                                             ResourceLocation structureId,
                                                                             StructureStart start) {
        BoundingBox boundingBox = start.m_73601_();
        ChunkPos startChunk = start.m_163625_();
        return new StructureGeometryCacheKey(
            level.m_46472_().m_135782_(),
            structureId,
            startChunk.f_45578_,
            startChunk.f_45579_,
            boundingBox.m_162395_(),
            boundingBox.m_162396_(),
            boundingBox.m_162398_(),
            boundingBox.m_162399_(),
            boundingBox.m_162400_(),
            boundingBox.m_162401_(),
            start.m_73602_().size()
        );
    }

    /**
     * Skips pruning when a prune has already run, fewer than 200 ticks have passed and the size is
     * within limit. At tick 5000 a prune removes entries last touched before tick 3800.
     */
    private static void pruneStructureDetectionCache(long currentTick) {
        if (lastStructureCachePruneTick != Long.MIN_VALUE
            && currentTick - lastStructureCachePruneTick < STRUCTURE_GEOMETRY_CACHE_PRUNE_INTERVAL_TICKS
            && structureDetectionCache.size() <= STRUCTURE_GEOMETRY_CACHE_MAX_ENTRIES) {
            return;
        }

        long minRetainedTick = currentTick - STRUCTURE_GEOMETRY_CACHE_TTL_TICKS;
        structureDetectionCache.entrySet().removeIf(entry -> entry.getValue().lastAccessTick() < minRetainedTick);
        // Clearing everything is the fallback when stale removal alone cannot bring the cache
        // under 512 entries.
        if (structureDetectionCache.size() > STRUCTURE_GEOMETRY_CACHE_MAX_ENTRIES) {
            structureDetectionCache.clear();
        }
        lastStructureCachePruneTick = currentTick;
    }

    /**
     * Orders matches by precise hits, then fill, expanded and surface hits (more is better), then
     * smaller horizontal and vertical distance, then unblocked over blocked, then the lower id
     * string. A null candidate never wins, and any match beats a null best.
     */
    private static boolean isBetterMatch(StructureMatch candidate, StructureMatch currentBest) {
        if (candidate == null) {
            return false;
        }
        if (currentBest == null) {
            return true;
        }

        if (candidate.pieceMatches() != currentBest.pieceMatches()) {
            return candidate.pieceMatches() > currentBest.pieceMatches();
        }
        if (candidate.fillMatches() != currentBest.fillMatches()) {
            return candidate.fillMatches() > currentBest.fillMatches();
        }
        if (candidate.boxMatches() != currentBest.boxMatches()) {
            return candidate.boxMatches() > currentBest.boxMatches();
        }
        if (candidate.surfaceMatches() != currentBest.surfaceMatches()) {
            return candidate.surfaceMatches() > currentBest.surfaceMatches();
        }

        int horizontalComparison = Double.compare(candidate.horizontalDistance(), currentBest.horizontalDistance());
        if (horizontalComparison != 0) {
            return horizontalComparison < 0;
        }

        int verticalComparison = Double.compare(candidate.verticalDistance(), currentBest.verticalDistance());
        if (verticalComparison != 0) {
            return verticalComparison < 0;
        }

        // On a full tie the unblocked match wins, so a player is not reported blocked when an
        // allowed structure matches equally well.
        if (candidate.blocked() != currentBest.blocked()) {
            return !candidate.blocked();
        }

        return candidate.structureId().toString().compareTo(currentBest.structureId().toString()) < 0;
    }

    /**
     * One sample coordinate; record equality lets the HashSet drop duplicate points.
     */
    private record SamplePoint(double x, double y, double z) {}

    /**
     * The box being tested together with its sample points, built once per check and shared by all
     * candidates.
     */
    private record StructureSpatialContext(AABB playerBox, List<SamplePoint> samplePoints) {}

    /**
     * The four box lists for one start; surfaceFallbackBoxes is empty when the start does not
     * qualify.
     */
    private record PieceDetectionBoxes(List<AABB> preciseBoxes, List<AABB> fillBoxes, List<AABB> expandedBoxes, List<AABB> surfaceFallbackBoxes) {}

    private record StructureCandidate(ResourceLocation structureId,
                                     Holder<Structure> structureHolder,
                                     Structure structure) {}

    /**
     * Scoring result for one structure start; its fields are compared in the order used by
     * isBetterMatch.
     */
    private record StructureMatch(ResourceLocation structureId,
                                  Holder<Structure> structureHolder,
                                  boolean blocked,
                                  int pieceMatches,
                                  int fillMatches,
                                  int boxMatches,
                                  int surfaceMatches,
                                  double horizontalDistance,
                                  double verticalDistance) {}

    private record StructureGeometryCacheKey(ResourceLocation dimensionId,
                                             ResourceLocation structureId,
                                             int startChunkX,
                                             int startChunkZ,
                                             int minX,
                                             int minY,
                                             int minZ,
                                             int maxX,
                                             int maxY,
                                             int maxZ,
                                             int pieceCount) {}

    /**
     * Cache entry whose access tick is refreshed on each hit; the field is volatile because it is
     * written on reads and read during pruning.
     */
    private static final class CachedPieceDetectionBoxes {
        private final PieceDetectionBoxes boxes;
        private volatile long lastAccessTick;

        private CachedPieceDetectionBoxes(PieceDetectionBoxes boxes, long lastAccessTick) {
            this.boxes = boxes;
            this.lastAccessTick = lastAccessTick;
        }

        private PieceDetectionBoxes boxes() {
            return boxes;
        }

        private long lastAccessTick() {
            return lastAccessTick;
        }

        private void touch(long currentTick) {
            this.lastAccessTick = currentTick;
        }
    }

    /**
     * Sends the red chat message for entering a blocked structure, with the name built from the
     * id's path. The overlay packet follows only when warnings are enabled.
     */
    private static void onPlayerEnterBlockedStructure(ServerPlayer player,
                                                      Holder<Structure> structureHolder,
                                                      ResourceLocation structureId) {
        String structureName = formatStructureName(structureId.m_135815_());
        String requiredStage = StageManager.getRequiredStageForStructure(player, structureHolder, structureId);
        List<String> unlockHints = StageManager.getUnlockHintStringsForStructure(player, structureHolder, structureId);

        Component message = Component.m_237110_("otherstages.structure_blocked.entered", structureName, requiredStage)
            .m_130940_(ChatFormatting.RED);

        player.m_213846_(message);

        if (ConfigManager.ENABLE_WARNINGS.get()) {
            // A null required stage is sent as an empty string, since the packet constructor takes
            // the stage as a String.
            StructureWarningPacket overlayPacket = new StructureWarningPacket(structureName,
                requiredStage != null ? requiredStage : "",
                unlockHints,
                0,
                true);
            NetworkHandler.sendToPlayer(overlayPacket, player);
        }
    }

    /**
     * Sends a StructureWarningPacket built with the no-argument constructor and, when debug
     * logging is on, logs the exit.
     */
    private static void onPlayerExitBlockedStructure(ServerPlayer player, ResourceLocation structureId) {
        NetworkHandler.sendToPlayer(new StructureWarningPacket(), player);

        if (ConfigManager.isDebugLoggingEnabled()) {
            OtherStagesMod.LOGGER.info("Player {} exited blocked structure: {}",
                player.m_5446_().getString(), structureId);
        }
    }

    /**
     * Runs at HIGHEST priority and also receives events already cancelled, so the access check
     * applies no matter what other handlers did.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onPlayerInteract(PlayerInteractEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        AABB targetBox = getInteractionTargetBox(event);
        // Left clicks on blocks count as BREAK and every other interaction as INTERACT, which
        // changes both the rule checked and the word in the warning.
        AccessAction action = event instanceof PlayerInteractEvent.LeftClickBlock ? AccessAction.BREAK : AccessAction.INTERACT;
        // Interactions with no target box fall back to the blocked structure stored by the last
        // tick scan.
        AccessDecision decision = targetBox != null
            ? evaluateTargetAccess(player, targetBox, action)
            : evaluateCurrentStructureFallback(player, action);
        if (!decision.allowed()) {
            event.setCanceled(true);
            sendInteractionWarning(player, decision, actionName(action));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onPlayerAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The attacked entity's box is the target, so the check concerns where the target stands
        // rather than where the attacker stands.
        AccessDecision decision = evaluateTargetAccess(player, event.getTarget().m_20191_(), AccessAction.ATTACK);
        if (!decision.allowed()) {
            event.setCanceled(true);
            sendInteractionWarning(player, decision, "attack");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        // The broken block's unit cube is checked with BREAK.
        AccessDecision decision = evaluateTargetAccess(player, new AABB(event.getPos()), AccessAction.BREAK);
        if (!decision.allowed()) {
            event.setCanceled(true);
            sendInteractionWarning(player, decision, "break");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The placed block's unit cube is checked with PLACE.
        AccessDecision decision = evaluateTargetAccess(player, new AABB(event.getPos()), AccessAction.PLACE);
        if (!decision.allowed()) {
            event.setCanceled(true);
            sendInteractionWarning(player, decision, "place");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only throwable projectiles owned by a server player, and whose type string contains
        // "ender_pearl", are checked.
        if (!(event.getProjectile() instanceof ThrowableProjectile projectile)) return;
        if (!(projectile.m_19749_() instanceof ServerPlayer player)) return;
        if (!projectile.m_6095_().m_20675_().contains("ender_pearl")) return;

        HitResult hitResult = event.getRayTraceResult();
        if (hitResult == null) return;
        // The hit location becomes a 1 by 1 by 1 box centered on it, checked with TELEPORT;
        // cancelling the event stops that impact.
        AABB targetBox = new AABB(hitResult.m_82450_(), hitResult.m_82450_()).m_82400_(0.5D);
        AccessDecision decision = evaluateTargetAccess(player, targetBox, AccessAction.TELEPORT);
        if (!decision.allowed()) {
            event.setCanceled(true);
            sendInteractionWarning(player, decision, "teleport");
        }
    }

    /**
     * Checks dimension, then biome, then structures for one target box, returning the first
     * denial. The biome is taken at the block holding the box's center.
     */
    private static AccessDecision evaluateTargetAccess(ServerPlayer player, AABB targetBox, AccessAction action) {
        if (!ConfigManager.ENABLE_STAGE_MODE.get() || targetBox == null) {
            // With stage mode off or no box, the action is allowed with the STAGE_MODE_DISABLED
            // reason.
            return AccessDecision.allow(null, action, DenialReason.STAGE_MODE_DISABLED);
        }

        PlayerAccessContext context = PlayerAccessContext.from(player);
        ResourceLocation dimensionId = player.m_9236_().m_46472_().m_135782_();
        AccessDecision dimensionDecision = ZoneAccessService.evaluateDimension(context, dimensionId, action);
        if (!dimensionDecision.allowed()) {
            return dimensionDecision;
        }

        BlockPos targetPos = BlockPos.m_274446_(targetBox.m_82399_());
        Holder<Biome> biomeHolder = player.m_9236_().m_204166_(targetPos);
        ResourceLocation biomeId = biomeHolder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
        AccessDecision biomeDecision = ZoneAccessService.evaluateBiome(context, biomeHolder, biomeId, action);
        if (!biomeDecision.allowed()) {
            return biomeDecision;
        }

        return evaluateStructureTarget(context, targetBox, action);
    }

    /**
     * Finds the strongest accepted match among candidates that deny this action at the target box,
     * and returns that candidate's decision.
     */
    private static AccessDecision evaluateStructureTarget(PlayerAccessContext context, AABB targetBox, AccessAction action) {
        if (!StageManager.hasStructureRestrictions()) {
            return AccessDecision.allow(null, action, DenialReason.ZONE_NOT_RESTRICTED);
        }

        ServerPlayer player = context.player();
        ServerLevel level = player.m_284548_();
        StructureManager structureManager = level.m_215010_();
        Registry<Structure> structureRegistry = level.m_9598_().m_175515_(Registries.f_256944_);
        pruneStructureDetectionCache(level.m_46467_());
        BlockPos targetPos = BlockPos.m_274446_(targetBox.m_82399_());
        ChunkPos targetChunk = new ChunkPos(targetPos);
        StructureSpatialContext spatialContext = createStructureSpatialContext(targetBox);

        AccessDecision bestDecision = null;
        StructureMatch bestMatch = null;
        // Candidates are searched around the target's chunk, not the player's, so distant targets
        // are judged by structures near them.
        for (StructureCandidate candidate : collectStructureCandidates(structureManager, structureRegistry,
            targetChunk, spatialContext)) {
            AccessDecision decision = ZoneAccessService.evaluateStructure(context, candidate.structureHolder(),
                candidate.structureId(), action);
            if (decision.allowed()) {
                continue;
            }

            // Only denying candidates reach matching; blocked is fixed to true and there is no
            // sticky structure, so the strict entry rules apply.
            StructureMatch match = findBestMatchForStructure(
                level,
                structureManager,
                targetChunk,
                spatialContext,
                candidate,
                true,
                null
            );
            if (isAcceptedStructureMatch(match, false) && isBetterMatch(match, bestMatch)) {
                bestMatch = match;
                bestDecision = decision;
            }
        }

        // With no accepted denying match, the target is allowed with the ZONE_NOT_RESTRICTED
        // reason.
        return bestDecision != null ? bestDecision : AccessDecision.allow(null, action, DenialReason.ZONE_NOT_RESTRICTED);
    }

    /**
     * Denies based only on the state from the last tick scan, so the result can lag behind the
     * player's position by up to the scan throttle.
     */
    private static AccessDecision evaluateCurrentStructureFallback(ServerPlayer player, AccessAction action) {
        ResourceLocation blockedStructure = playersInBlockedStructures.get(player.m_20148_());
        if (blockedStructure == null) {
            return AccessDecision.allow(null, action, DenialReason.ZONE_NOT_RESTRICTED);
        }
        String requiredStage = StageManager.getRequiredStageForStructure(player, blockedStructure);
        return AccessDecision.deny(new ZoneRef(ZoneType.STRUCTURE, blockedStructure), action, requiredStage);
    }

    /**
     * Block interactions use the block's unit cube and entity interactions the target's box; any
     * other interaction type returns null.
     */
    private static AABB getInteractionTargetBox(PlayerInteractEvent event) {
        if (event instanceof PlayerInteractEvent.LeftClickBlock blockEvent) {
            return new AABB(blockEvent.getPos());
        }
        if (event instanceof PlayerInteractEvent.RightClickBlock rightBlockEvent) {
            return new AABB(rightBlockEvent.getPos());
        }
        if (event instanceof PlayerInteractEvent.EntityInteract entityEvent) {
            return entityEvent.getTarget().m_20191_();
        }
        if (event instanceof PlayerInteractEvent.EntityInteractSpecific specificEntityEvent) {
            return specificEntityEvent.getTarget().m_20191_();
        }
        return null;
    }

    /**
     * Sends a red action bar message unless AccessFeedbackService says to hold it for this player
     * and decision.
     */
    private static void sendInteractionWarning(ServerPlayer player, AccessDecision decision, String action) {
        if (!AccessFeedbackService.shouldSend(player, decision)) {
            return;
        }

        ZoneRef zone = decision.zone();
        ResourceLocation zoneId = zone != null ? zone.id() : null;
        // The zone id's path is humanized the same way for every zone type; a decision with no
        // zone shows "Restricted Zone".
        String zoneName = zoneId != null ? formatStructureName(zoneId.m_135815_()) : "Restricted Zone";
        String requiredStage = decision.primaryRequirement();

        Component message = createInteractionDeniedMessage(zone, action, zoneName, requiredStage);
        player.f_8906_.m_9829_(new ClientboundSetActionBarTextPacket(
            message.m_6881_().m_130940_(ChatFormatting.RED)
        ));
    }

    /**
     * Picks one of four translation keys: structure zones or others, each with or without a
     * non-empty required stage. Other zones also pass their lowercased type name.
     */
    private static Component createInteractionDeniedMessage(ZoneRef zone, String action, String zoneName, String requiredStage) {
        if (zone != null && zone.type() == ZoneType.STRUCTURE) {
            if (requiredStage != null && !requiredStage.isEmpty()) {
                return Component.m_237110_("otherstages.structure_blocked.action_denied_with_stage", action, zoneName, requiredStage);
            }
            return Component.m_237110_("otherstages.structure_blocked.action_denied", action, zoneName);
        }

        String zoneType = zone != null ? zone.type().name().toLowerCase(Locale.ROOT) : "zone";
        if (requiredStage != null && !requiredStage.isEmpty()) {
            return Component.m_237110_("otherstages.zone_blocked.action_denied_with_stage", action, zoneType, zoneName, requiredStage);
        }
        return Component.m_237110_("otherstages.zone_blocked.action_denied", action, zoneType, zoneName);
    }

    /**
     * Lowercases the enum name with Locale.ROOT, so BREAK becomes "break" whatever the server's
     * locale.
     */
    private static String actionName(AccessAction action) {
        return action.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Null or empty names become "Unknown Structure".
     */
    private static String formatStructureName(String name) {
        if (name == null || name.isEmpty()) {
            return "Unknown Structure";
        }

        // Turns "some_structure_name" into "Some Structure Name".
        StringBuilder humanized = new StringBuilder(name.length());
        int segmentStart = 0;
        // The loop runs one step past the end and treats that step as a separator, so the last
        // segment is flushed. Empty segments from doubled underscores are skipped, so
        // "ancient__city" becomes "Ancient City".
        for (int i = 0; i <= name.length(); i++) {
            boolean atEnd = i == name.length();
            char ch = atEnd ? '_' : name.charAt(i);
            if (atEnd || ch == '_') {
                if (i > segmentStart) {
                    if (humanized.length() > 0) {
                        humanized.append(' ');
                    }
                    String part = name.substring(segmentStart, i);
                    humanized.append(Character.toUpperCase(part.charAt(0)));
                    if (part.length() > 1) {
                        humanized.append(part.substring(1).toLowerCase());
                    }
                }
                segmentStart = i + 1;
            }
        }
        return humanized.toString();
    }

    /**
     * Reflects the last completed tick scan, not a fresh check.
     */
    public static boolean isPlayerInBlockedStructure(ServerPlayer player) {
        return playersInBlockedStructures.containsKey(player.m_20148_());
    }

    public static ResourceLocation getPlayerBlockedStructure(ServerPlayer player) {
        return playersInBlockedStructures.get(player.m_20148_());
    }

    /**
     * Adds collision shapes for boundary slabs that the movement box reaches but the current box
     * does not. A player already overlapping a slab is not given it as an obstacle, so they can
     * move out.
     */
    public static void appendBlockedStructureCollisionShapes(ServerPlayer player,
                                                             AABB currentBox,
                                                             AABB movementBox,
                                                             List<VoxelShape> shapes) {
        for (BoundaryContact boundary : collectBlockedStructureBoundaries(player, movementBox)) {
            AABB box = boundary.box();
            if (movementBox.m_82381_(box) && !currentBox.m_82381_(box)) {
                shapes.add(Shapes.m_83064_(box));
            }
        }
    }

    /**
     * Returns boundary slabs of every structure that denies ENTER to this player near the query
     * box. No match scoring is applied: every start of such a structure in range contributes.
     */
    public static List<BoundaryContact> collectBlockedStructureBoundaries(ServerPlayer player, AABB queryBox) {
        // Stage mode off, no structure restrictions or a null box yields no boundaries at all.
        if (!ConfigManager.ENABLE_STAGE_MODE.get() || !StageManager.hasStructureRestrictions() || queryBox == null) {
            return List.of();
        }

        ServerLevel level = player.m_284548_();
        StructureManager structureManager = level.m_215010_();
        Registry<Structure> structureRegistry = level.m_9598_().m_175515_(Registries.f_256944_);
        pruneStructureDetectionCache(level.m_46467_());
        BlockPos centerPos = BlockPos.m_274446_(queryBox.m_82399_());
        ChunkPos centerChunk = new ChunkPos(centerPos);
        StructureSpatialContext spatialContext = createStructureSpatialContext(queryBox);
        PlayerAccessContext accessContext = PlayerAccessContext.from(player);
        List<BoundaryContact> boundaries = new ArrayList<>();

        List<StructureCandidate> candidates = collectStructureCandidates(structureManager, structureRegistry, centerChunk, spatialContext);
        for (StructureCandidate candidate : candidates) {
            if (ZoneAccessService.evaluateStructure(
                accessContext,
                candidate.structureHolder(),
                candidate.structureId(),
                AccessAction.ENTER
            ).allowed()) {
                continue;
            }

            appendBoundaryContactsForCandidate(level, structureManager, centerChunk, candidate, queryBox, boundaries);
        }

        return List.copyOf(boundaries);
    }

    /**
     * Clears all per-player state, feedback state and the geometry cache, and resets the prune
     * marker so the next call prunes.
     */
    public static void resetRuntimeState() {
        playersInBlockedStructures.clear();
        AccessFeedbackService.clearAll();
        lastStructureScanPositions.clear();
        lastStructureScanTicks.clear();
        structureDetectionCache.clear();
        lastStructureCachePruneTick = Long.MIN_VALUE;
    }

    /**
     * Drops every per-player entry for the departing UUID so a later login starts with no blocked
     * state and scans on its first tick.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerUUID = event.getEntity().m_20148_();
        playersInBlockedStructures.remove(playerUUID);
        AccessFeedbackService.clearPlayer(playerUUID);
        lastStructureScanPositions.remove(playerUUID);
        lastStructureScanTicks.remove(playerUUID);

        if (ConfigManager.isDebugLoggingEnabled()) {
            OtherStagesMod.LOGGER.debug("Cleared structure data for disconnected player: {}", playerUUID);
        }
    }

    /**
     * Scans when there is no record, when 40 ticks have passed, or when the player has moved far
     * enough. With the last scan at tick 100, tick 130 with no movement gives false, while tick
     * 140 or a move of 4 gives true.
     */
    private static boolean shouldScanForStructure(UUID playerUUID, BlockPos currentPos, long currentTick) {
        BlockPos lastPos = lastStructureScanPositions.get(playerUUID);
        Long lastTick = lastStructureScanTicks.get(playerUUID);

        if (lastPos == null || lastTick == null) {
            return true;
        }

        if (currentTick - lastTick >= STRUCTURE_SCAN_HEARTBEAT_TICKS) {
            return true;
        }

        return currentPos.m_123333_(lastPos) >= STRUCTURE_SCAN_MOVE_THRESHOLD;
    }

    /**
     * Walks all starts of one candidate within the 25-chunk square, each counted once, and appends
     * slabs from each start's boundary boxes.
     */
    private static void appendBoundaryContactsForCandidate(ServerLevel level,
                                                           StructureManager structureManager,
                                                           ChunkPos centerChunk,
                                                           StructureCandidate candidate,
                                                           AABB queryBox,
                                                           List<BoundaryContact> boundaries) {
        Set<StructureStart> visitedStarts = Collections.newSetFromMap(new IdentityHashMap<>());
        ZoneRef zone = new ZoneRef(ZoneType.STRUCTURE, candidate.structureId());
        for (int chunkOffsetX = -STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetX <= STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetX++) {
            for (int chunkOffsetZ = -STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetZ <= STRUCTURE_SEARCH_CHUNK_RADIUS; chunkOffsetZ++) {
                ChunkPos candidateChunk = new ChunkPos(centerChunk.f_45578_ + chunkOffsetX, centerChunk.f_45579_ + chunkOffsetZ);
                for (StructureStart start : structureManager.m_220477_(candidateChunk, structure -> structure == candidate.structure())) {
                    if (!start.m_73603_() || !visitedStarts.add(start)) {
                        continue;
                    }

                    PieceDetectionBoxes detectionBoxes = getPieceDetectionBoxes(level, candidate.structureId(), start);
                    appendBoxesAsBoundarySurfaces(getBoundaryZoneBoxes(start, detectionBoxes), queryBox, zone, boundaries);
                }
            }
        }
    }

    /**
     * Uses the open surface box when the start has one; otherwise the start's whole bounding box,
     * not its separate pieces, forms the boundary.
     */
    private static List<AABB> getBoundaryZoneBoxes(StructureStart start, PieceDetectionBoxes detectionBoxes) {
        if (!detectionBoxes.surfaceFallbackBoxes().isEmpty()) {
            return detectionBoxes.surfaceFallbackBoxes();
        }
        return List.of(toPreciseBoundingBox(start.m_73601_()));
    }

    private static void appendBoxesAsBoundarySurfaces(List<AABB> boxes,
                                                      AABB queryBox,
                                                      ZoneRef zone,
                                                      List<BoundaryContact> boundaries) {
        for (AABB box : boxes) {
            appendBoundarySurfaceContacts(box, queryBox, zone, boundaries);
        }
    }

    /**
     * Skips boxes the query box does not touch, then turns each of the six faces into a slab that
     * is appended only if the query box touches it.
     */
    private static void appendBoundarySurfaceContacts(AABB box,
                                                      AABB queryBox,
                                                      ZoneRef zone,
                                                      List<BoundaryContact> boundaries) {
        if (box == null || !queryBox.m_82381_(box)) {
            return;
        }

        // Each face of the box becomes a thin slab, so only crossing the boundary collides.
        double xThickness = Math.min(STRUCTURE_BOUNDARY_SURFACE_THICKNESS, Math.max(0.0D, (box.f_82291_ - box.f_82288_) * 0.5D));
        double yThickness = Math.min(STRUCTURE_BOUNDARY_SURFACE_THICKNESS, Math.max(0.0D, (box.f_82292_ - box.f_82289_) * 0.5D));
        double zThickness = Math.min(STRUCTURE_BOUNDARY_SURFACE_THICKNESS, Math.max(0.0D, (box.f_82293_ - box.f_82290_) * 0.5D));

        // Slabs are added in the order min X, max X, min Z, max Z, bottom, top.
        appendBoundarySurface(new AABB(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82288_ + xThickness, box.f_82292_, box.f_82293_), queryBox, zone, boundaries);
        appendBoundarySurface(new AABB(box.f_82291_ - xThickness, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_), queryBox, zone, boundaries);
        appendBoundarySurface(new AABB(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82290_ + zThickness), queryBox, zone, boundaries);
        appendBoundarySurface(new AABB(box.f_82288_, box.f_82289_, box.f_82293_ - zThickness, box.f_82291_, box.f_82292_, box.f_82293_), queryBox, zone, boundaries);
        appendBoundarySurface(new AABB(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82289_ + yThickness, box.f_82293_), queryBox, zone, boundaries);
        appendBoundarySurface(new AABB(box.f_82288_, box.f_82292_ - yThickness, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_), queryBox, zone, boundaries);
    }

    private static void appendBoundarySurface(AABB surface,
                                              AABB queryBox,
                                              ZoneRef zone,
                                              List<BoundaryContact> boundaries) {
        if (!isUsableBoundarySurface(surface) || !queryBox.m_82381_(surface)) {
            return;
        }
        boundaries.add(new BoundaryContact(zone, surface));
    }

    /**
     * Rejects null or flat slabs, such as those of a box with zero size on an axis, which would
     * have zero thickness.
     */
    private static boolean isUsableBoundarySurface(AABB surface) {
        return surface != null
            && surface.f_82291_ > surface.f_82288_
            && surface.f_82292_ > surface.f_82289_
            && surface.f_82293_ > surface.f_82290_;
    }

    /**
     * Stores the position and tick together so shouldScanForStructure always finds both or
     * neither.
     */
    private static void recordStructureScan(UUID playerUUID, BlockPos currentPos, long currentTick) {
        lastStructureScanPositions.put(playerUUID, currentPos);
        lastStructureScanTicks.put(playerUUID, currentTick);
    }
}

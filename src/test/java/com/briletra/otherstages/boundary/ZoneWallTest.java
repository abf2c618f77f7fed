/*
 * Tests that movement stops at the walls of zones locked by a stage the player lacks.
 * startWithLockedZones writes blocked biome and structure files for iron_age, reloads, paints a
 * desert region, registers an outpost start and returns the player. The first test moves into each
 * zone and checks where the move ends, reads the structure window counts from the metrics command,
 * then grants iron_age and expects the move to go through. The second checks that moves starting
 * inside a zone meet no wall and build no shapes.
 */
package com.briletra.otherstages.boundary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.StageManager;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ZoneWallTest {

    // Desert (locked by iron_age) from x=10 on; a locked outpost spanning z 6..14.
    private static ServerPlayer startWithLockedZones() {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", "blocked_biomes.json", "{\"blocked_biomes\": [\"minecraft:desert\"]}");
        TestHost.writeStageFile("iron_age", "blocked_structures.json", "{\"blocked_structures\": [\"minecraft:pillager_outpost\"]}");
        // The reload runs after both files exist, so the new snapshot holds both blocked lists.
        TestHost.server.runCommand(player, "/otherstages reload");
        ServerLevel level = player.m_284548_();
        // The desert covers x 10..40 and z -50..50 at every height, so a move along x from 0
        // reaches it at 10, while a move along z from 0 stays outside it.
        level.setBiome(new AABB(10, -64, -50, 40, 320, 50), level.m_9598_().m_175515_(Registries.f_256952_)
                .register(ResourceLocation.fromNamespaceAndPath("minecraft", "desert"), new Biome()));
        Structure outpost = level.m_9598_().m_175515_(Registries.f_256944_)
                .register(ResourceLocation.fromNamespaceAndPath("minecraft", "pillager_outpost"), new Structure()).value();
        // The outpost's only piece spans x -4..4, y 60..70 and z 6..14, so a player at y 64 moving
        // along z from 0 reaches it at 6.
        level.m_215010_().starts.add(new StructureStart(outpost, new ChunkPos(0, 0),
                List.of(new StructurePiece(new BoundingBox(-4, 60, 6, 4, 70, 14)))));
        return player;
    }

    private static List<String> metrics(ServerPlayer player) {
        return TestHost.server.runCommand(player, "/otherstages debug metrics").messages.stream().map(Component::getString).toList();
    }

    @Test
    void movementStopsAtLockedBiomeAndStructureBoundaries() {
        ServerPlayer player = startWithLockedZones();
        player.setPos(0, 64, 0);
        player.move(new Vec3(20, 0, 0));
        // A 20-block move toward the desert edge at 10 is expected to end at 9.7, short of the
        // edge.
        assertEquals(9.7, player.m_20185_(), 1.0E-6);

        player.setPos(0, 64, 0);
        player.move(new Vec3(0, 0, 20));
        assertEquals(5.7, player.m_20189_(), 1.0E-6);

        List<String> metrics = metrics(player);
        String windows = metrics.stream().filter(line -> line.startsWith("Structure cached windows")).findFirst().orElseThrow();
        // The line reads like "Structure cached windows: A / B"; both counts after ": " must be
        // above zero.
        String[] counts = windows.substring(windows.indexOf(": ") + 2).split(" / ");
        assertTrue(Integer.parseInt(counts[0]) > 0 && Integer.parseInt(counts[1]) > 0, windows);

        // With iron_age granted neither zone is locked, so the same move covers the full 20.
        StageManager.grantStage(player, "iron_age");
        player.setPos(0, 64, 0);
        player.move(new Vec3(20, 0, 0));
        assertEquals(20, player.m_20185_(), 1.0E-6);
    }

    @Test
    void movementAlreadyInsideAZoneAddsNoWallAgain() {
        ServerPlayer player = startWithLockedZones();
        // Clearing first makes the query and shape counts below cover only these two moves.
        TestHost.server.runCommand(player, "/otherstages debug clearMetrics");
        // Feet off the block grid, so the swept box holds only cells the player already touches.
        player.setPos(15, 64.5, 0);
        // Starting at 15 is already inside the desert, which begins at 10, so the half-block move
        // is not shortened.
        player.move(new Vec3(0.5, 0, 0));
        assertEquals(15.5, player.m_20185_(), 1.0E-6);

        // The box already overlaps the outpost's wall at z=6, so that wall is not added.
        player.setPos(0, 64.5, 5.9);
        player.move(new Vec3(0, 0, 1));
        assertEquals(6.9, player.m_20189_(), 1.0E-6);

        List<String> metrics = metrics(player);
        // Two moves give two queries, and zero shapes shows neither move added a wall.
        assertTrue(metrics.contains("Queries: 2") && metrics.contains("Shapes: 0"), metrics.toString());
    }
}

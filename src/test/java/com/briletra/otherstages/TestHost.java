/*
 * Gives all tests one shared temporary game directory and a new server for each test. start loads
 * the mod, stops any server left by the previous test, wipes the world and the mod's config
 * folder, then starts a fresh server and joins player Dev. Tests then put stage JSON under
 * stagesDir with writeStageFile and trigger a reload themselves. Every I/O failure is rethrown
 * unchecked, so the calling test fails at once.
 */
package com.briletra.otherstages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.StandInLoader;

// Plays the host as the example does: the mod loads once as in single player, each test gets a new server and player.
public final class TestHost {
    /**
     * Created when the class is first used and reused by every later test; only its world and
     * config subfolders are reset between tests.
     */
    public static final Path GAME_DIR = createGameDir();
    public static MinecraftServer server;

    private TestHost() {
    }

    public static ServerPlayer start() {
        StandInLoader.load(GAME_DIR, Dist.CLIENT);
        // The previous test's server is stopped before its files are deleted, so the wipe below
        // does not run under a live server.
        if (server != null) {
            server.stopServer();
        }
        delete(GAME_DIR.resolve("world"));
        // Removing the config folder drops stage files written by an earlier test, so they cannot
        // leak into the next one.
        delete(GAME_DIR.resolve("config/otherstages"));
        server = new MinecraftServer();
        server.startServer(GAME_DIR.resolve("world"));
        return server.joinPlayer("Dev", 4);
    }

    public static Path stagesDir() {
        return GAME_DIR.resolve("config/otherstages/stages");
    }

    // Writes one file of a stage folder, as a pack author would before a reload.
    public static void writeStageFile(String stage, String file, String json) {
        try {
            Files.createDirectories(stagesDir().resolve(stage));
            Files.writeString(stagesDir().resolve(stage).resolve(file), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (var paths = Files.walk(dir)) {
            // Reverse order visits children before their parent directory, so each directory is
            // already empty when its own delete runs.
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path createGameDir() {
        try {
            return Files.createTempDirectory("otherstages-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

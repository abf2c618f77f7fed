/*
 * Checks, starting each test with a fresh TestHost.start(), that mod startup does four things:
 * registers its items, writes the per-world server config, creates the example stage folders and
 * delivers packets to the client side. The config tests edit the world's otherstages-server.toml
 * on disk and then call reloadServerConfig to push the file back into ConfigManager, so every
 * write has to come before its reload. The migration test also writes a global legacy file before
 * starting, and deletes it in a finally block so later tests start without it. The remaining tests
 * drive StageManager directly, or through a command and login events, to check default-stage
 * granting and order-based item unlocking.
 */
package com.briletra.otherstages.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.packets.StageUnlockedPacket;
import com.briletra.otherstages.network.packets.SyncPlayerStagesPacket;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class StartAndDataTest {

    /**
     * The per-world config under the test game directory; every config assertion in this class
     * reads or edits this file, not the global config folder.
     */
    private static Path activeServerConfig() {
        return TestHost.GAME_DIR.resolve("world/serverconfig/otherstages-server.toml");
    }

    // What Forge's config file watcher does when the file changes on disk.
    private static void reloadServerConfig() {
        // Takes the first SERVER-type config known to the loading context; orElseThrow fails the
        // test if none was registered.
        ModConfig config = ModLoadingContext.get().configs.stream()
                .filter(c -> c.getType() == ModConfig.Type.SERVER).findFirst().orElseThrow();
        ((CommentedFileConfig) config.getConfigData()).load();
        config.getSpec().afterReload();
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(config));
    }

    @Test
    void modLoadsItemsConfigChannelAndExampleStages() throws IOException {
        ServerPlayer player = TestHost.start();

        assertTrue(ForgeRegistries.ITEMS.containsKey(ResourceLocation.fromNamespaceAndPath("otherstages", "stage_analyzer")));
        assertTrue(ForgeRegistries.ITEMS.containsKey(ResourceLocation.fromNamespaceAndPath("otherstages", "tab_icon")));
        // The key appearing in the file shows the server config was generated during start.
        assertTrue(Files.readString(activeServerConfig()).contains("defaultStartingStage"));
        // Files.list gives no defined order, so names are sorted before comparing;
        // try-with-resources closes the directory stream.
        try (Stream<Path> dirs = Files.list(TestHost.stagesDir())) {
            assertEquals(List.of("diamond_age", "iron_age", "stone_age"),
                    dirs.map(p -> p.getFileName().toString()).sorted().toList());
        }
        // StageManager's stages must come back in exactly this order, the same as the sorted
        // folder names.
        assertEquals(List.of("diamond_age", "iron_age", "stone_age"), List.copyOf(StageManager.getAllStages()));

        // Sends over the mod channel to the joined player; rendering one frame afterwards must
        // draw the packet's title, which shows the packet reached the client side.
        NetworkHandler.sendToPlayer(new StageUnlockedPacket("Channel Check", "", "minecraft:stone", "#FFFFFF", 5000), player);
        GuiGraphics frame = Minecraft.m_91087_().renderFrame();
        assertTrue(frame.strings.stream().anyMatch(s -> s.text().contains("Channel Check")));
    }

    @Test
    void serverConfigIsWrittenWithDefaultsAndReadBackAfterAnEdit() throws IOException {
        TestHost.start();
        // A freshly written file must hold the defaults: starting stage stone_age and cacheSize
        // 1000.
        String written = Files.readString(activeServerConfig());
        assertTrue(written.contains("defaultStartingStage = \"stone_age\""), written);
        assertTrue(written.contains("cacheSize = 1000"), written);

        // Both replacements depend on the default text appearing exactly as written; if the
        // spacing differed, replace would change nothing and the assertions after the reload would
        // fail.
        Files.writeString(activeServerConfig(), written.replace("cacheSize = 1000", "cacheSize = 2500")
                .replace("enableTooltips = true", "enableTooltips = false"));
        reloadServerConfig();

        // 2500 and false can only come from the edited file, since the written values were 1000
        // and true.
        assertEquals(2500, ConfigManager.CACHE_SIZE.get());
        assertFalse(ConfigManager.ENABLE_TOOLTIPS.get());
    }

    @Test
    void legacyGlobalConfigMigratesOnlyOverGeneratedDefaults() throws IOException {
        // The global config folder, separate from the per-world file that activeServerConfig
        // returns.
        Path legacy = TestHost.GAME_DIR.resolve("config/otherstages-server.toml");
        Files.createDirectories(legacy.getParent());
        try {
            // A legacy file holding the world's own values is nothing to migrate, on any load.
            Files.writeString(legacy, "[General]\ndefaultStartingStage = \"stone_age\"\n");
            TestHost.start();
            reloadServerConfig();
            // No .bak file beside the world config means nothing was migrated.
            try (var files = Files.list(activeServerConfig().getParent())) {
                assertEquals(List.of(), files.filter(f -> f.toString().endsWith(".bak")).toList());
            }

            // A legacy value that differs from the generated default (stone_age) is migrated on
            // the next start: the world file takes iron_age, the replaced file is kept as a
            // .generated-default.bak, and the new player gets iron_age as its starting stage.
            Files.writeString(legacy, "[General]\ndefaultStartingStage = \"iron_age\"\n");
            ServerPlayer player = TestHost.start();
            assertEquals("iron_age", ConfigManager.DEFAULT_STARTING_STAGE.get());
            assertTrue(Files.readString(activeServerConfig()).contains("\"iron_age\""));
            assertTrue(Files.exists(activeServerConfig().resolveSibling("otherstages-server.toml.generated-default.bak")));
            assertTrue(StageManager.hasStage(player, "iron_age"));

            // The world config now holds a non-default value: a changed legacy file must not overwrite it.
            Files.writeString(legacy, "[General]\ndefaultStartingStage = \"diamond_age\"\n");
            reloadServerConfig();
            // Still iron_age after the reload, so the changed legacy value was ignored.
            assertEquals("iron_age", ConfigManager.DEFAULT_STARTING_STAGE.get());
        } finally {
            // Runs even when an assertion fails, so the legacy file cannot leak into other tests.
            Files.deleteIfExists(legacy);
        }
    }

    @Test
    void newPlayerGetsTheDefaultStageOnceWithAClientSync() {
        ServerPlayer player = TestHost.start();

        assertTrue(StageManager.hasStage(player, "stone_age"));
        // The login that granted the default stage must also have sent a SyncPlayerStagesPacket to
        // this same player.
        assertTrue(SimpleChannel.packetLog.stream().anyMatch(d -> d.player() == player
                && d.direction() == NetworkDirection.PLAY_TO_CLIENT && d.message() instanceof SyncPlayerStagesPacket));
        // The same check against the object held by the client instance shows the sync was applied
        // on that side too.
        assertTrue(StageManager.hasStage(Minecraft.m_91087_().f_91074_, "stone_age"));

        // After the stage is removed by command, a second login must not hand it out again, so the
        // default is granted once per player rather than on every login.
        TestHost.server.runCommand(player, "/otherstages player Dev remove stone_age");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertFalse(StageManager.hasStage(player, "stone_age"));
    }

    @Test
    void restrictionLiftsForItsStageOrAHigherOrderOnly() {
        ServerPlayer player = TestHost.start();
        ItemStack sword = new ItemStack(Items.NETHERITE_SWORD); // listed in iron_age (order 2)

        assertFalse(StageManager.canUseItem(player, sword)); // owns stone_age (order 1)
        StageManager.grantStage(player, "diamond_age");
        // Removing stone_age leaves only diamond_age, whose order is above iron_age's, so that
        // stage alone must account for the sword being usable.
        StageManager.removeStage(player, "stone_age");
        assertTrue(StageManager.canUseItem(player, sword));
        StageManager.removeStage(player, "diamond_age");
        // Owning exactly the item's own stage also unlocks it.
        StageManager.grantStage(player, "iron_age");
        assertTrue(StageManager.canUseItem(player, sword));
    }
}

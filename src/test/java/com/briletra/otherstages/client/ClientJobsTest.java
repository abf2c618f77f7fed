/*
 * Drives the client side of the shared single-player setup and checks what it receives and shows:
 * stage sync packets, warning overlays, the unlock toast, the progress screen, boundary windows
 * with client-side collision and ghost barrier drawing, and item tooltips. frame renders one frame
 * and collects the drawn strings. delivered searches the channel's packet log, which tests clear
 * just before the action they observe, so only packets caused by that action count.
 */
package com.briletra.otherstages.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.client.boundary.ClientBoundaryCache;
import com.briletra.otherstages.client.gui.StageProgressScreen;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.packets.BiomeWarningPacket;
import com.briletra.otherstages.network.packets.BoundaryWindowSnapshotPacket;
import com.briletra.otherstages.network.packets.DimensionWarningPacket;
import com.briletra.otherstages.network.packets.RequestStageProgressPacket;
import com.briletra.otherstages.network.packets.RestrictionRevisionPacket;
import com.briletra.otherstages.network.packets.StructureWarningPacket;
import com.briletra.otherstages.network.packets.SyncPlayerStagesPacket;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class ClientJobsTest {

    private static List<String> frame() {
        return Minecraft.m_91087_().renderFrame().strings.stream().map(s -> s.text()).toList();
    }

    private static boolean delivered(Class<?> type, NetworkDirection direction) {
        // Both the message class and the direction must match, so a packet of the same type sent
        // the other way is not counted.
        return SimpleChannel.packetLog.stream().anyMatch(d -> type.isInstance(d.message()) && d.direction() == direction);
    }

    @Test
    void grantedStageIsSyncedIntoTheClientStageData() {
        ServerPlayer player = TestHost.start();
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // Cleared right before the command, so the sync check below sees only packets caused by
        // this grant.
        SimpleChannel.packetLog.clear();
        TestHost.server.runCommand(player, "/otherstages player Dev add iron_age");

        assertTrue(delivered(SyncPlayerStagesPacket.class, NetworkDirection.PLAY_TO_CLIENT));
        assertTrue(StageManager.getPlayerData(local).hasStage("iron_age"));
        // Single player shares the data with the server, so also a sync the client does not match yet:
        NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncPlayerStagesPacket(player.m_20148_(), Set.of("stone_age", "diamond_age"), "diamond_age"));
        // The client set must now be exactly the two stages in the packet, so iron_age granted
        // above is gone: the packet replaces the whole set rather than merging into it.
        assertEquals(Set.of("stone_age", "diamond_age"), StageManager.getPlayerData(local).getUnlockedStages());
    }

    @Test
    void warningOverlaysShowTheirTextAndHideAgain() throws InterruptedException {
        ServerPlayer player = TestHost.start();
        // All three overlays are opened together to check that they can share one frame.
        NetworkHandler.sendToPlayer(new StructureWarningPacket("Stronghold", "Iron Age", List.of(), 0, true), player);
        NetworkHandler.sendToPlayer(new DimensionWarningPacket("The Nether", "Iron Age", List.of("Build a portal"), false, 1000), player);
        NetworkHandler.sendToPlayer(new BiomeWarningPacket("Desert", "Diamond Age", List.of(), 0), player);

        List<String> shown = frame();
        assertTrue(shown.containsAll(List.of("Access Denied", "Structure: Stronghold", "Dimension: The Nether",
                "Build a portal", "Biome: Desert", "Required stage: Diamond Age")));
        // The pattern matches only the three title lines, so a count of 3 means no overlay is
        // drawn twice.
        assertEquals(3, shown.stream().filter(s -> s.matches("(Structure|Dimension|Biome): .*")).count(), "each drawn once a frame");
        // The argument-less packets end the structure and biome warnings, yet both still show on
        // the next frame, as the assertion message explains.
        NetworkHandler.sendToPlayer(new StructureWarningPacket(), player);
        NetworkHandler.sendToPlayer(new BiomeWarningPacket(), player);
        assertTrue(frame().containsAll(List.of("Structure: Stronghold", "Biome: Desert")), "held for the minimum display time");
        // Sleeping 1100 ms outlasts the hold, after which no title line of any of the three kinds
        // remains.
        Thread.sleep(1100);
        assertTrue(frame().stream().noneMatch(s -> s.startsWith("Structure:") || s.startsWith("Dimension:") || s.startsWith("Biome:")));
    }

    @Test
    void unlockToastShowsTheStageNameAndDescription() {
        ServerPlayer player = TestHost.start();
        // Gives iron_age the display name and description the toast is expected to show.
        TestHost.writeStageFile("iron_age", "stage_info.json",
                "{\"display_name\":\"Iron Age\",\"description\":\"Smelt your first ingot\",\"order\":2}");
        TestHost.server.runCommand(player, "/otherstages reload");
        // No toast is drawn before the grant, so the later check can only pass because of the
        // unlock.
        assertFalse(frame().contains("STAGE UNLOCKED"));

        TestHost.server.runCommand(player, "/otherstages player Dev add iron_age");

        List<String> shown = frame();
        assertTrue(shown.containsAll(List.of("STAGE UNLOCKED", "Iron Age", "Smelt your first ingot")));
        // Counting the header catches the panel being drawn twice in one frame.
        assertEquals(1, Collections.frequency(shown, "STAGE UNLOCKED"), "one panel a frame");
    }

    @Test
    void progressKeyOpensTheScreenListingStagesWithStateAndHints() {
        ServerPlayer player = TestHost.start();
        TestHost.server.runCommand(player, "/otherstages player Dev add iron_age");
        // Cleared after the grant, so the only request found is the one sent by the key press.
        SimpleChannel.packetLog.clear();

        ClientKeyMappings.OPEN_STAGE_PROGRESS.click();
        // A client tick runs after the click so the key press is handled before the packet and
        // screen checks.
        Minecraft.m_91087_().tick();

        assertTrue(delivered(RequestStageProgressPacket.class, NetworkDirection.PLAY_TO_SERVER));
        assertInstanceOf(StageProgressScreen.class, Minecraft.m_91087_().f_91080_);
        String text = String.join("\n", frame());
        // Joining with newlines pins the order: each stage name is directly followed by its state,
        // with Stone Age unlocked, Iron Age current after the grant and Diamond Age still locked.
        assertTrue(text.contains("Stone Age\nUnlocked\nIron Age\nCurrent\nDiamond Age\nLocked"), text);
        assertTrue(text.contains("Get the advancement Smelt Iron"), text);
    }

    @Test
    void boundaryWindowReachesTheClientWhichStopsAndDrawsAtIt() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.m_284548_();
        // The desert covers x 3..12 and z -8..8 around a player at 0.5, 64, 0.5, so its edge lies
        // 2.5 blocks ahead along x.
        level.setBiome(new AABB(3, -64, -8, 12, 320, 8), level.m_9598_().m_175515_(Registries.f_256952_)
                .register(new ResourceLocation("minecraft", "desert"), new Biome()));
        player.setPos(0.5, 64, 0.5);
        // The desert is locked by diamond_age, which the player never gets here, so its wall
        // remains after iron_age is granted.
        TestHost.writeStageFile("diamond_age", "blocked_biomes.json", "{\"blocked_biomes\":[\"minecraft:desert\"]}");
        TestHost.server.runCommand(player, "/otherstages reload");
        SimpleChannel.packetLog.clear();
        // Granting iron_age changes the player's stages; the revision and window packets are
        // expected to follow from this command.
        TestHost.server.runCommand(player, "/otherstages player Dev add iron_age");

        assertTrue(delivered(RestrictionRevisionPacket.class, NetworkDirection.PLAY_TO_CLIENT));
        assertTrue(delivered(BoundaryWindowSnapshotPacket.class, NetworkDirection.PLAY_TO_CLIENT));
        // A small box just inside the desert edge at x 3, queried with 5, must find exactly one
        // cached box.
        assertEquals(1, ClientBoundaryCache.boxesNear(new ResourceLocation("minecraft", "overworld"),
                new AABB(3.2, 64.2, 0.2, 3.8, 64.8, 0.8), 5).size());
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        local.setPos(0.5, 64, 0.5);
        // A 5-block move from 0.5 would end at 5.5, inside the desert; the client stops it at 2.7,
        // short of the edge at 3.
        local.move(new Vec3(5, 0, 0));
        assertEquals(2.7, local.m_20185_(), 1e-6);
        // The ghost barrier draws nothing until its config flag is set, and then draws some
        // vertices.
        assertEquals(0, drawGhostBarrier(local));
        ConfigManager.ENABLE_BOUNDARY_GHOST_BARRIER.set(true);
        assertTrue(drawGhostBarrier(local) > 0);
    }

    private static int drawGhostBarrier(LocalPlayer local) {
        var drawn = Minecraft.m_91087_().m_91269_().m_110104_().drawnVertices;
        // Clearing the vertex tally first makes the sum count only what this one event draws.
        drawn.clear();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                new PoseStack(), new Camera(local.m_20182_())));
        return drawn.values().stream().mapToInt(Integer::intValue).sum();
    }

    private static List<String> tooltip(Item item) {
        TooltipFlag flag = new TooltipFlag() {
        };
        return new ItemStack(item).getTooltipLines(Minecraft.m_91087_().f_91074_, flag).stream().map(Component::getString).toList();
    }

    @Test
    void lockedItemTooltipGetsTheStageRequiredLines() {
        TestHost.start();

        List<String> sword = tooltip(Items.DIAMOND_SWORD);
        List<String> stick = tooltip(Items.STICK);

        assertTrue(sword.contains("This item is locked."), sword.toString());
        // The sword is shown as locked and names Iron Age as its requirement, while the stick gets
        // no lock line.
        assertTrue(sword.stream().anyMatch(line -> line.startsWith("Requires: Iron Age")), sword.toString());
        assertFalse(stick.contains("This item is locked."));

        ConfigManager.ENABLE_TOOLTIPS.set(false);
        // With tooltips off the sword shows only its name, so every extra line above comes from
        // this feature.
        assertEquals(List.of("Diamond Sword"), tooltip(Items.DIAMOND_SWORD));
    }
}

/*
 * Runs /otherstages commands as the player from TestHost.start and checks their replies and
 * failures, along with their effects on stored stages, sent packets and the stage cache. run
 * returns one command's success messages as plain text, while failures are read from the returned
 * CommandSourceStack. The tests rely on what each fresh start gives: three stages, stone_age,
 * iron_age and diamond_age, with Dev owning only stone_age.
 */
package com.briletra.otherstages.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.packets.StageUnlockedPacket;
import com.briletra.otherstages.network.packets.SyncPlayerStagesPacket;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class StageCommandsTest {

    private static List<String> texts(List<Component> components) {
        return components.stream().map(Component::getString).toList();
    }

    private static List<String> run(ServerPlayer player, String line) {
        return texts(TestHost.server.runCommand(player, line).messages);
    }

    private static long packets(Class<?> type) {
        // Counts every logged packet of the type in either direction; tests clear the log before
        // the commands they count.
        return SimpleChannel.packetLog.stream().filter(d -> type.isInstance(d.message())).count();
    }

    @Test
    void playerInfoListsOwnedStagesAndCurrentStage() {
        ServerPlayer player = TestHost.start();
        StageManager.grantStage(player, "iron_age");

        // Granting iron_age keeps stone_age, so two stages are listed and Iron Age is reported as
        // current.
        assertEquals(List.of("Stages of Dev", "Unlocked stages (2):", "  • Stone Age (stone_age)",
                "  • Iron Age (iron_age)", "Current stage: Iron Age"), run(player, "/otherstages player Dev info"));
    }

    @Test
    void addGrantsStageSyncsClientAndShowsToastOnlyOnce() {
        ServerPlayer player = TestHost.start();
        SimpleChannel.packetLog.clear();

        assertEquals(List.of("Granted stage Iron Age to Dev."), run(player, "/otherstages player Dev add iron_age"));
        assertTrue(StageManager.hasStage(player, "iron_age"));
        // The unlock notice is the last chat line the player received.
        assertEquals("You unlocked the stage: Iron Age", player.chatMessages.get(player.chatMessages.size() - 1).getString());
        // A first grant sends exactly one sync and one unlock packet.
        assertEquals(1, packets(SyncPlayerStagesPacket.class));
        assertEquals(1, packets(StageUnlockedPacket.class));

        run(player, "/otherstages player Dev remove iron_age");
        run(player, "/otherstages player Dev add iron_age");
        assertTrue(StageManager.hasStage(player, "iron_age"));
        // Removing and granting again adds no second unlock packet, so a stage unlocked once
        // earlier does not trigger the toast again.
        assertEquals(1, packets(StageUnlockedPacket.class));

        CommandSourceStack unknown = TestHost.server.runCommand(player, "/otherstages player Dev add bronze_age");
        // Errors go to failures rather than messages, with separate wording for an unknown stage
        // and one the player already owns.
        assertEquals(List.of("Stage 'bronze_age' does not exist."), texts(unknown.failures));
        CommandSourceStack owned = TestHost.server.runCommand(player, "/otherstages player Dev add iron_age");
        assertEquals(List.of("The player already has stage 'iron_age'."), texts(owned.failures));
    }

    @Test
    void removeClearAndResetChangeOwnedStages() {
        ServerPlayer player = TestHost.start();
        StageManager.grantStage(player, "iron_age");
        StageManager.grantStage(player, "diamond_age");

        assertEquals(List.of("Removed stage Diamond Age from Dev."), run(player, "/otherstages player Dev remove diamond_age"));
        assertEquals(Set.of("stone_age", "iron_age"), StageManager.getPlayerStages(player));
        assertEquals(List.of("The player does not have stage 'diamond_age'."),
                texts(TestHost.server.runCommand(player, "/otherstages player Dev remove diamond_age").failures));

        assertEquals(List.of("Cleared all stages of Dev."), run(player, "/otherstages player Dev clear"));
        // clear also removes stone_age, leaving an empty set.
        assertTrue(StageManager.getPlayerStages(player).isEmpty());

        StageManager.grantStage(player, "iron_age");
        // reset first clears, with the same message as clear, then restores the starting stage, so
        // iron_age is gone and only stone_age remains.
        assertEquals(List.of("Cleared all stages of Dev.", "Reset the stage progression of Dev."),
                run(player, "/otherstages player Dev reset"));
        assertEquals(Set.of("stone_age"), StageManager.getPlayerStages(player));
    }

    @Test
    void checkUnlocksStageWhoseConditionIsMet() {
        ServerPlayer player = TestHost.start();
        // The condition is a level-5 experience check, and diamond_age is named as next stage; the
        // check must grant iron_age but stop there.
        TestHost.writeStageFile("iron_age", "progression.json",
                "{\"unlock_conditions\": {\"type\": \"experience\", \"level\": 5}, \"next_stage\": \"diamond_age\"}");
        assertTrue(StageManager.reloadStages());
        player.f_36078_ = 5;

        assertEquals(List.of("Checked stage progression for Dev."), run(player, "/otherstages check Dev"));
        assertTrue(StageManager.hasStage(player, "iron_age"));
        assertFalse(StageManager.hasStage(player, "diamond_age"));
    }

    @Test
    void stageListAndStageInfoDescribeStages() {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", "stage_info.json",
                "{\"display_name\": \"Iron Age\", \"description\": \"Smelt iron\", \"color\": \"#C0C0C0\", \"order\": 2}");
        assertTrue(StageManager.reloadStages());

        // Stages are numbered by order, and a description line appears only for a stage that has
        // one, so only iron_age gets a second line.
        assertEquals(List.of("Available stages:", "  1. Stone Age (stone_age)", "  2. Iron Age (iron_age)",
                "     Smelt iron", "  3. Diamond Age (diamond_age)"), run(player, "/otherstages stage list"));
        assertEquals(List.of("Stage: Iron Age", "Internal name: iron_age", "Order: 2", "Description: Smelt iron",
                "Color: #C0C0C0"), run(player, "/otherstages stage iron_age info"));
        // An unknown stage in this command fails with wording that differs from the player add
        // error.
        assertEquals(List.of("Stage 'bronze_age' was not found."),
                texts(TestHost.server.runCommand(player, "/otherstages stage bronze_age info").failures));
    }

    @Test
    void cacheInfoCountsItemLookupsAndCacheClearEmptiesIt() {
        ServerPlayer player = TestHost.start();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        // Clearing first makes the two debug item calls below produce exactly one miss, then one
        // hit for the same item.
        run(player, "/otherstages cache clear");
        run(player, "/otherstages debug item");
        run(player, "/otherstages debug item");

        List<String> before = run(player, "/otherstages cache info");
        // The first five lines are checked here; the line at index 5 is skipped, and index 6 gives
        // 1 hit out of 2 lookups = 50.0%.
        assertEquals(List.of("Stage cache statistics", "Item entries: 1", "Tracked players: 1", "Hits: 1", "Misses: 1"),
                before.subList(0, 5));
        assertEquals("Hit rate: 50.0%", before.get(6));
        assertEquals(List.of("Stage cache cleared."), run(player, "/otherstages cache clear"));
        List<String> after = run(player, "/otherstages cache info");
        // After clear, item entries and both counters are back to zero; tracked players is not
        // asserted.
        assertTrue(after.containsAll(List.of("Item entries: 0", "Hits: 0", "Misses: 0")), after.toString());
    }

    @Test
    void debugSubcommandsEachAnswerTheirOwnContent() {
        ServerPlayer player = TestHost.start();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        player.f_36096_ = new SmithingMenu(1, player.m_150109_());
        player.m_284548_().blocks.put(new BlockPos(0, 1, 2), new BlockState(Blocks.CRAFTING_TABLE));

        // The held sword is reported blocked for Dev, requiring the Iron Age stage.
        assertEquals(List.of("OtherStages Debug", "Item: minecraft:diamond_sword", "Blocked: Yes", "Requires: Iron Age stage"),
                run(player, "/otherstages debug item"));
        List<String> menu = run(player, "/otherstages debug menu");
        assertTrue(menu.containsAll(List.of("Source: currently open menu", "Menu class: " + SmithingMenu.class.getName(),
                "Menu type: minecraft:smithing", "Recommended config key: blocked_menu_types")), menu.toString());
        List<String> block = run(player, "/otherstages debug block");
        // The crafting table placed above is found by debug block, and its interaction is not
        // blocked.
        assertTrue(block.containsAll(List.of("Block ID: minecraft:crafting_table", "Interaction blocked: No",
                "Recommended config key: blocked_block_ids")), block.toString());
        // Using the live revision keeps the check independent of earlier reloads; a fresh start
        // has three stages and no blocked zones.
        assertEquals(List.of("OtherStages snapshot", "Revision: " + StageManager.getSnapshotRevision(), "Requirement mode: ORDER_AT_LEAST", "Stages: 3",
                "Blocked biomes: 0", "Blocked structures: 0", "Blocked dimensions: 0"), run(player, "/otherstages debug snapshot"));
        List<String> zone = run(player, "/otherstages debug zone");
        assertEquals(List.of("OtherStages zone decision", "Allowed: true"), zone.subList(0, 2));
        List<String> boundary = run(player, "/otherstages debug boundary");
        assertEquals(List.of("OtherStages boundary window", "Dimension: minecraft:overworld", "Local shapes: 0"),
                boundary.subList(0, 3));
        List<String> metrics = run(player, "/otherstages debug metrics");
        assertEquals("OtherStages boundary metrics", metrics.get(0));
        assertTrue(metrics.get(1).startsWith("Queries: "), metrics.toString());
        assertEquals(List.of("OtherStages boundary metrics cleared"), run(player, "/otherstages debug clearMetrics"));
        // After clearMetrics the query count reads back as 0.
        assertEquals("Queries: 0", run(player, "/otherstages debug metrics").get(1));
        // debug stages prints the same layout as player info, here with only stone_age owned.
        assertEquals(List.of("Stages of Dev", "Unlocked stages (1):", "  • Stone Age (stone_age)", "Current stage: Stone Age"),
                run(player, "/otherstages debug stages"));
    }

    @Test
    void dimensionCheckAndListReportLockedDimension() {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", "blocked_dimensions.json", "{\"blocked_dimensions\": [\"minecraft:the_nether\"]}");
        assertTrue(StageManager.reloadStages());

        // Dev lacks iron_age, so the nether is reported blocked, naming that stage, while the
        // overworld has no lock.
        assertEquals(List.of("Dev cannot access minecraft:the_nether. Required stage: Iron Age"),
                run(player, "/otherstages dimension check Dev minecraft:the_nether"));
        assertEquals(List.of("Dev can access minecraft:overworld."),
                run(player, "/otherstages dimension check Dev minecraft:overworld"));
        assertEquals(List.of("Dimensions blocked for Dev:", "- minecraft:the_nether (requires Iron Age)"),
                run(player, "/otherstages dimension list Dev"));

        StageManager.grantStage(player, "iron_age");
        // After the grant the header remains and one line says nothing is blocked.
        assertEquals(List.of("Dimensions blocked for Dev:", "No dimensions are blocked."), run(player, "/otherstages dimension list Dev"));
    }

    @Test
    void nonOperatorCannotRunOtherStages() {
        TestHost.start();
        // Guest joins with 1 rather than the 4 Dev gets, and the same add command then fails.
        ServerPlayer guest = TestHost.server.joinPlayer("Guest", 1);

        CommandSourceStack source = TestHost.server.runCommand(guest, "/otherstages player Guest add iron_age");
        assertEquals(1, source.failures.size());
        // failures equal messages, so the refusal is the only output and no success text was sent;
        // the stage is not granted either.
        assertEquals(source.failures, source.messages);
        assertFalse(StageManager.hasStage(guest, "iron_age"));
    }
}

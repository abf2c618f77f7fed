/*
 * Tests that stage reloads are all or nothing. A folder set that validates replaces the snapshot
 * and raises its revision by one. A set where any folder has an error makes reloadStages return
 * false and leaves the revision, the stage set and the item rules unchanged. Each case writes
 * files into the stages directory of a fresh start, reloads, and compares the result against the
 * three starting stages. The last test calls StageValidator directly and expects a blank stage
 * name to come back as an error diagnostic.
 */
package com.briletra.otherstages.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.data.StageDefinition;
import com.briletra.otherstages.snapshot.LoadDiagnostic;
import com.briletra.otherstages.snapshot.RequirementMode;
import com.briletra.otherstages.snapshot.StageValidator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class StageValidationTest {

    private static final String INFO = "stage_info.json";
    private static final String PROGRESSION = "progression.json";

    @Test
    void goodFolderLoadsAndABrokenOneRejectsTheWholeReload() {
        ServerPlayer player = TestHost.start();
        // Read before any file is written, so each reload below can be measured against it.
        long revision = StageManager.getSnapshotRevision();
        TestHost.writeStageFile("gold_age", INFO, "{\"display_name\": \"Gold Age\", \"color\": \"#FFD700\", \"order\": 4}");
        TestHost.writeStageFile("gold_age", "blocked_items.json", "{\"blocked_items\": [{\"item\": \"minecraft:stick\"}]}");

        assertTrue(StageManager.reloadStages());
        assertEquals(revision + 1, StageManager.getSnapshotRevision());
        assertEquals("Gold Age", StageManager.getStage("gold_age").getTranslatableDisplayName().getString());
        // gold_age lists minecraft:stick and Dev does not own gold_age, so the stick becomes
        // unusable.
        assertFalse(StageManager.canUseItem(player, new ItemStack(Items.STICK)));

        TestHost.writeStageFile("nether_age", INFO, "{\"order\": 5}");
        // nether_age alone would be valid, but the colour in zz_broken is rejected, so the whole
        // reload fails.
        TestHost.writeStageFile("zz_broken", INFO, "{\"color\": \"#12\"}");
        assertFalse(StageManager.reloadStages());
        assertEquals(revision + 1, StageManager.getSnapshotRevision());
        // nether_age is absent and the stick stays blocked, so the earlier snapshot is kept whole
        // rather than partly updated.
        assertNull(StageManager.getStage("nether_age"));
        assertFalse(StageManager.canUseItem(player, new ItemStack(Items.STICK)));
    }

    @Test
    void reloadCommandCountsStagesAndRejectsABrokenFolder() {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("gold_age", INFO, "{\"order\": 4}");
        CommandSourceStack ok = TestHost.server.runCommand(player, "/otherstages reload");
        // The three starting stages plus gold_age give 4.
        assertEquals(List.of("Reloaded 4 stages."), ok.messages.stream().map(Component::getString).toList());

        long revision = StageManager.getSnapshotRevision();
        TestHost.writeStageFile("broken", INFO, "{ not json");
        CommandSourceStack rejected = TestHost.server.runCommand(player, "/otherstages reload");
        // The failure names the revision that stays in use.
        assertEquals(List.of("Stage reload rejected; keeping snapshot revision " + revision),
                rejected.failures.stream().map(Component::getString).toList());
        // Still 4 stages, so the broken folder was not added.
        assertEquals(4, StageManager.getAllStages().size());
    }

    /**
     * Each row gives a label, a stage folder, a file name and its JSON. The rows cover malformed
     * JSON, a folder without stage_info.json, an invalid colour and a next_stage naming no stage.
     * They also cover a next_stage from diamond_age back to stone_age, a folder name that differs
     * from an existing stage only in case, an unknown condition type and unparsable item NBT.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            bad json               | broken      | stage_info.json  | { "order": 4,
            missing stage_info     | broken      | blocked_items.json | {"blocked_items": []}
            bad colour             | broken      | stage_info.json  | {"color": "red"}
            unknown next_stage     | iron_age    | progression.json | {"next_stage": "mythril_age"}
            cycle                  | diamond_age | progression.json | {"next_stage": "stone_age"}
            case-insensitive name  | Stone_Age   | stage_info.json  | {"order": 7}
            unknown condition type | iron_age    | progression.json | {"unlock_conditions": {"type": "flying"}}
            invalid item nbt       | iron_age    | blocked_items.json | {"blocked_items": [{"item": "minecraft:stick", "nbt": "{unclosed"}]}
            """)
    void eachValidationErrorRejectsTheReloadAndKeepsTheRevision(String kind, String stage, String file, String json) {
        TestHost.start();
        long revision = StageManager.getSnapshotRevision();
        TestHost.writeStageFile(stage, file, json);

        assertFalse(StageManager.reloadStages(), kind);
        assertEquals(revision, StageManager.getSnapshotRevision(), kind);
        // The stage set is still the three starting stages, so nothing from the bad folder was
        // loaded.
        assertEquals(Set.of("stone_age", "iron_age", "diamond_age"), StageManager.getAllStages(), kind);
    }

    @Test
    void validatorReportsABlankNameThatSharesAnOrderInsteadOfThrowing() {
        Map<String, StageDefinition> stages = new LinkedHashMap<>();
        stages.put("unnamed", new StageDefinition(null));
        stages.put("stone_age", new StageDefinition("stone_age"));

        List<LoadDiagnostic> diagnostics = StageValidator.validate(stages, RequirementMode.EXACT);
        // contains compares with equals, so LoadDiagnostic.error must produce a value equal to the
        // diagnostic the validator returns.
        assertTrue(diagnostics.contains(LoadDiagnostic.error("stage", "Stage name cannot be blank")), diagnostics.toString());
    }
}

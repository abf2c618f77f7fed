/*
 * Checks how stage unlock conditions, written as progression.json files at test time, are
 * evaluated for a player. The cases cover advancement events, the game event each condition type
 * answers, and and/or combinations that consume only when every part holds. They also cover the
 * order chain between stages and the FTB Quests integration when it is absent or failing.
 * Conditions read the stats, inventory and fields the test sets. Events, a server tick or
 * forceCheckProgression only trigger the check.
 */
package com.briletra.otherstages.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.integration.quest.QuestModManager;

import java.util.List;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

class ProgressionTest {

    /**
     * Writes a stage's order and its single unlock condition as raw JSON; nothing takes effect
     * until reloadStages or the reload command runs.
     */
    private static void stage(String name, int order, String condition) {
        TestHost.writeStageFile(name, "stage_info.json", "{\"order\": " + order + "}");
        TestHost.writeStageFile(name, "progression.json", "{\"unlock_conditions\": " + condition + "}");
    }

    // Registers the advancement on the server and completes the given criteria for the player.
    private static Advancement advancement(ServerPlayer player, String id, List<String> criteria, String... done) {
        Advancement adv = new Advancement(new ResourceLocation(id), criteria);
        TestHost.server.m_129889_().advancements.put(adv.id, adv);
        for (String criterion : done) {
            player.m_8960_().m_135996_(adv).grantProgress(criterion);
        }
        return adv;
    }

    /**
     * Sums stack sizes, used to see how many diamonds remain across two split stacks after
     * consumption.
     */
    private static int count(ItemStack... stacks) {
        int total = 0;
        for (ItemStack stack : stacks) total += stack.m_41613_();
        return total;
    }

    @Test
    void advancementUnlocksStageWithChatDescriptionAndSound() {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", "stage_info.json", "{\"display_name\": \"Iron Age\", \"description\": \"Smelt iron\", \"order\": 2}");
        assertTrue(StageManager.reloadStages());
        Advancement adv = advancement(player, "minecraft:story/smelt_iron", List.of("iron"), "iron");
        // Chat is cleared so the comparison below sees only the messages the unlock sends.
        player.chatMessages.clear();

        MinecraftForge.EVENT_BUS.post(new AdvancementEvent(player, adv));

        assertTrue(StageManager.hasStage(player, "iron_age"));
        assertEquals(List.of("Stage unlocked: Iron Age", "Smelt iron"), player.chatMessages.stream().map(c -> c.getString()).toList());
        assertEquals(List.of(SoundEvents.f_12275_), player.playedSounds);
        assertFalse(StageManager.hasStage(player, "diamond_age"));
    }

    @Test
    void eachGameEventChecksTheConditionItAnswers() throws InterruptedException {
        ServerPlayer player = TestHost.start();
        stage("hunter", 1, "{\"type\": \"kill_count\", \"entity\": \"minecraft:zombie\", \"count\": 2}");
        stage("crafter", 1, "{\"type\": \"craft_count\", \"item\": \"minecraft:stick\", \"count\": 4}");
        stage("miner", 1, "{\"type\": \"item_count\", \"item\": \"minecraft:diamond\", \"count\": 3, \"consume\": true}");
        stage("sage", 1, "{\"type\": \"experience\", \"level\": 10}");
        stage("traveler", 1, "{\"type\": \"dimension\", \"dimension\": \"minecraft:the_nether\"}");
        assertTrue(StageManager.reloadStages());

        // The kill_count condition reads this stat, set to 2 here. The single death event only
        // triggers the check, so one posted kill is enough to reach the count of 2.
        player.m_8951_().values.put(Stats.f_12986_.m_12902_(EntityType.ZOMBIE), 2);
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(new LivingEntity(EntityType.ZOMBIE, player.m_9236_()), new DamageSource(player)));
        // stone_age is owned from the start; the exact set shows the death event unlocked hunter
        // and nothing else.
        assertEquals(Set.of("stone_age", "hunter"), StageManager.getPlayerStages(player));

        // The player is moved to Level.f_46429_ before the change event is posted, so the
        // dimension check sees the new level.
        player.m_8999_(TestHost.server.m_129880_(Level.f_46429_), 0, 64, 0, 0, 0);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, Level.f_46428_, Level.f_46429_));
        assertTrue(StageManager.hasStage(player, "traveler"));

        // The pause keeps each progression check in this test more than a second after the
        // previous one.
        Thread.sleep(1100);
        player.m_8951_().values.put(Stats.f_12981_.m_12902_(Items.STICK), 4);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(Items.STICK, 4)));
        assertTrue(StageManager.hasStage(player, "crafter"));

        Thread.sleep(1100);
        ItemStack diamonds = new ItemStack(Items.DIAMOND, 3);
        // The diamonds sit in inventory slot 5 and the event gets a copy. So the emptied stack
        // asserted below shows consume took them from the inventory, not from the picked-up stack.
        player.m_150109_().m_6836_(5, diamonds);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemPickupEvent(player, diamonds.m_41777_()));
        assertTrue(StageManager.hasStage(player, "miner"));
        assertTrue(diamonds.m_41619_());

        Thread.sleep(1100);
        player.f_36078_ = 10;
        // No event is posted for this field; a server tick alone must run the experience check.
        TestHost.server.tick();
        assertTrue(StageManager.hasStage(player, "sage"));
    }

    @Test
    void andNeedsAllAndConsumesOnlyWhenComplete_orNeedsAny() {
        ServerPlayer player = TestHost.start();
        stage("smith", 1, "{\"type\": \"and\", \"conditions\": ["
                + "{\"type\": \"item_count\", \"item\": \"minecraft:diamond\", \"count\": 3, \"consume\": true},"
                + "{\"type\": \"experience\", \"level\": 5, \"consume\": true}]}");
        stage("scout", 1, "{\"type\": \"or\", \"conditions\": ["
                + "{\"type\": \"advancement\", \"advancement\": \"minecraft:unknown/never\"},"
                + "{\"type\": \"kill_count\", \"entity\": \"minecraft:creeper\", \"count\": 1}]}");
        // Four diamonds are enough for each part alone, not for both: nothing may be consumed.
        stage("jeweler", 1, "{\"type\": \"and\", \"conditions\": ["
                + "{\"type\": \"item_count\", \"item\": \"minecraft:diamond\", \"count\": 3, \"consume\": true},"
                + "{\"type\": \"item_count\", \"item\": \"minecraft:diamond\", \"count\": 3, \"consume\": true}]}");
        assertTrue(StageManager.reloadStages());
        ItemStack first = new ItemStack(Items.DIAMOND, 2);
        ItemStack second = new ItemStack(Items.DIAMOND, 2);
        player.m_150109_().m_6836_(0, first);
        player.m_150109_().m_6836_(9, second);
        // Starting state: 2 + 2 diamonds in slots 0 and 9, and a level of 4, one short of smith's
        // 5. There are no creeper kills, so scout's second branch fails as well.
        player.f_36078_ = 4;

        StageProgressionSystem.forceCheckProgression(player);
        assertFalse(StageManager.hasStage(player, "smith"));
        assertFalse(StageManager.hasStage(player, "scout"));
        assertFalse(StageManager.hasStage(player, "jeweler"));
        // Smith's diamond part alone holds, yet nothing is taken because its level part fails.
        assertEquals(4, count(first, second));

        player.f_36078_ = 5;
        player.m_8951_().values.put(Stats.f_12986_.m_12902_(EntityType.CREEPER), 1);
        StageProgressionSystem.forceCheckProgression(player);
        assertTrue(StageManager.hasStage(player, "smith"));
        assertTrue(StageManager.hasStage(player, "scout"));
        // Worked numbers: smith takes 3 diamonds across both stacks (2 + 2 leaves 1) and 5 levels
        // (5 leaves 0). Scout unlocks through its kill branch alone.
        assertEquals(1, count(first, second));
        assertEquals(0, player.f_36078_);
    }

    @Test
    void chainGateHoldsStageUntilItsPreviousStageIsOwned() {
        ServerPlayer player = TestHost.start();
        // A level-0 experience condition always holds, so only the chain can keep gold_age locked.
        stage("gold_age", 4, "{\"type\": \"experience\", \"level\": 0}");
        assertTrue(StageManager.reloadStages());
        advancement(player, "minecraft:story/mine_diamond", List.of("diamond"), "diamond");
        // smelt_iron gets two criteria and only iron is completed, so the advancement stays
        // unfinished.
        Advancement smelt = advancement(player, "minecraft:story/smelt_iron", List.of("iron", "furnace"), "iron");

        StageProgressionSystem.forceCheckProgression(player);
        // Only stone_age is owned: the unfinished smelt_iron holds back iron_age, and gold_age
        // waits even though its own condition holds.
        assertEquals(Set.of("stone_age"), StageManager.getPlayerStages(player));

        player.m_8960_().m_135996_(smelt).grantProgress("furnace");
        StageProgressionSystem.forceCheckProgression(player);
        // Completing furnace unlocks iron_age, diamond_age and gold_age in one check, so each
        // newly owned stage lets the next be evaluated in the same pass.
        assertEquals(Set.of("stone_age", "iron_age", "diamond_age", "gold_age"), StageManager.getPlayerStages(player));
    }

    @Test
    void ftbQuestConditionIsRefusedWithoutTheModAndNeverUnlocksWhenTheIntegrationFails() {
        ServerPlayer player = TestHost.start();
        stage("quest_age", 1, "{\"type\": \"ftb_quest\", \"quest_id\": \"0x1A2B\"}");
        // The revision is read before the command because the expected failure message quotes it.
        long revision = StageManager.getSnapshotRevision();

        CommandSourceStack refused = TestHost.server.runCommand(player, "/otherstages reload");
        // Without ftbquests among the loaded mods the whole reload is rejected and the previous
        // snapshot stays, so quest_age is not defined at all.
        assertEquals(List.of("Stage reload rejected; keeping snapshot revision " + revision),
                refused.failures.stream().map(c -> c.getString()).toList());
        assertNull(StageManager.getStage("quest_age"));

        // ModList.get() is shared, so the finally block removes ftbquests and re-runs
        // QuestModManager.init(), leaving no quest integration for later tests.
        ModList.get().loadedMods.add("ftbquests");
        try {
            QuestModManager.init();
            assertTrue(StageManager.reloadStages());
            StageProgressionSystem.forceCheckProgression(player);
            // Two checks in a row still leave quest_age locked, so a failing integration does not
            // turn into an unlock on a later check.
            StageProgressionSystem.forceCheckProgression(player);
            assertFalse(StageManager.hasStage(player, "quest_age"));
        } finally {
            ModList.get().loadedMods.remove("ftbquests");
            QuestModManager.init();
        }
    }
}

/*
 * Checks that stage files, once loaded by /otherstages reload, have four effects. They stop locked
 * mobs from entering the level or coming from a spawner, keep smithing and stonecutter outputs
 * empty for blocked recipes, and move a respawn out of a blocked dimension. Each test writes its
 * file, runs the reload, then drives the game objects directly and reads result slots, spawner
 * counters or the newest chat line.
 */
package com.briletra.otherstages.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.StageManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class SpawnAndCraftingTest {

    /**
     * Returns the newest chat line; with no messages the index would be -1, so it is only called
     * after an action that sends one.
     */
    private static String lastChat(ServerPlayer player) {
        return player.chatMessages.get(player.chatMessages.size() - 1).getString();
    }

    @Test
    void lockedMobDoesNotSpawnNearThePlayerNorTickItsSpawner() {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", "blocked_mobs.json", "{\"blocked_mobs\": [\"minecraft:zombie\"]}");
        TestHost.server.runCommand(player, "/otherstages reload");
        ServerLevel level = player.m_284548_();

        LivingEntity zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(5, 0, 5);
        // The zombie at (5, 0, 5) is refused while the same type at x = 100 is accepted, so the
        // block depends on distance from the player. The creeper on the near spot shows it depends
        // on the listed type too.
        assertFalse(level.addFreshEntity(zombie));
        LivingEntity farZombie = EntityType.ZOMBIE.create(level);
        farZombie.setPos(100, 0, 0);
        assertTrue(level.addFreshEntity(farZombie));
        LivingEntity creeper = EntityType.CREEPER.create(level);
        creeper.setPos(5, 0, 5);
        assertTrue(level.addFreshEntity(creeper));

        BaseSpawner zombies = tickedSpawner(level, EntityType.ZOMBIE);
        // A delay still at 1 and a count of 0 mean the tick left the zombie spawner unchanged,
        // while the creeper spawner at the same spot spawned once.
        assertEquals(1, zombies.spawnDelay);
        assertEquals(0, zombies.spawnCount);
        assertEquals(1, tickedSpawner(level, EntityType.CREEPER).spawnCount);
    }

    // A spawner due to spawn on its next tick, ticked once beside the player.
    private static BaseSpawner tickedSpawner(ServerLevel level, EntityType<?> type) {
        BaseSpawner spawner = new BaseSpawner();
        spawner.spawnType = type;
        spawner.spawnDelay = 1;
        spawner.serverTick(level, new BlockPos(3, 0, 3));
        return spawner;
    }

    @Test
    void smithingAndStonecutterGiveNoResultForALockedItemOrRecipe() {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("masonry", "stage_info.json", "{\"order\": 4}");
        TestHost.writeStageFile("masonry", "blocked_items.json", "{\"blocked_recipes\": "
                + "[\"minecraft:netherite_sword_smithing\", \"minecraft:stone_bricks_from_stone_stonecutting\"]}");
        TestHost.server.runCommand(player, "/otherstages reload");

        SmithingMenu smithing = new SmithingMenu(1, player.m_150109_());
        smithing.m_38853_(0).m_5852_(new ItemStack(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
        smithing.m_38853_(1).m_5852_(new ItemStack(Items.DIAMOND_SWORD));
        smithing.m_38853_(2).m_5852_(new ItemStack(Items.NETHERITE_INGOT));
        // Slots 0 to 2 get the template, the sword and the ingot, and slot 3 is the output. The
        // output stays empty because masonry, which the player lacks, blocks the netherite sword
        // recipe.
        assertTrue(smithing.m_38853_(3).m_7993_().m_41619_());

        // Owning diamond_age is not enough: after the addition slot is refilled the output stays
        // empty, and the newest chat line names Masonry, the stage whose file blocks this recipe.
        StageManager.grantStage(player, "diamond_age");
        smithing.m_38853_(2).m_5852_(new ItemStack(Items.NETHERITE_INGOT));
        assertTrue(smithing.m_38853_(3).m_7993_().m_41619_());
        assertTrue(lastChat(player).contains("Masonry"), lastChat(player));

        StonecutterMenu stonecutter = new StonecutterMenu(2, player.m_150109_());
        stonecutter.m_38853_(0).m_5852_(new ItemStack(Items.STONE));
        stonecutter.m_6366_(player, 0);
        assertTrue(stonecutter.m_38853_(1).m_7993_().m_41619_());

        StageManager.grantStage(player, "masonry");
        // The same call with 0 is repeated after the grant so the stonecutter output is worked out
        // again under the new stage.
        stonecutter.m_6366_(player, 0);
        assertEquals(Items.STONE_BRICKS, stonecutter.m_38853_(1).m_7993_().m_41720_());
        smithing.m_38853_(2).m_5852_(new ItemStack(Items.NETHERITE_INGOT));
        assertEquals(Items.NETHERITE_SWORD, smithing.m_38853_(3).m_7993_().m_41720_());
    }

    @Test
    void respawnPointInALockedDimensionMovesToTheOverworld() {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", "blocked_dimensions.json", "{\"blocked_dimensions\": [\"minecraft:the_nether\"]}");
        TestHost.server.runCommand(player, "/otherstages reload");
        // The respawn point is placed in Level.f_46429_, and the test expects the respawn to move
        // the player to Level.f_46428_ and send the fixed notice.
        player.m_9158_(Level.f_46429_, new BlockPos(40, 70, 40), 0.0F, true, false);

        TestHost.server.m_6846_().respawn(player, false);

        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertEquals("Your respawn point is in a restricted area. You were sent to a safe location.", lastChat(player));
    }
}

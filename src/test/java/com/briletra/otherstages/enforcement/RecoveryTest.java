/*
 * Checks that a player found inside a stage-locked biome is moved back out on login, on respawn,
 * by the periodic watchdog and while riding a vehicle. Each setup paints x 10 to 40 as desert, and
 * lockDesert blocks it through iron_age's stage file. startAtSafeSpot then ticks once at (5, 64,
 * 3), so that spot is stored as the last safe position before the test moves the player into the
 * desert.
 */
package com.briletra.otherstages.enforcement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.ConfigManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class RecoveryTest {

    // Desert from x=10 on; locked by iron_age when lock is true.
    private static ServerPlayer startWithDesert(boolean lock) {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.m_284548_();
        // The box covers x 10-40, z -50 to 50 and the full height, so positions at x=15 or x=12.5
        // near z=0 are inside and x=5 is outside.
        level.setBiome(new AABB(10, -64, -50, 40, 320, 50), level.m_9598_().m_175515_(Registries.f_256952_)
                .register(ResourceLocation.fromNamespaceAndPath("minecraft", "desert"), new Biome()));
        if (lock) {
            lockDesert(player);
        }
        return player;
    }

    private static void lockDesert(ServerPlayer player) {
        // Writing the stage file changes nothing on its own; the reload command is what makes the
        // lock take effect.
        TestHost.writeStageFile("iron_age", "blocked_biomes.json", "{\"blocked_biomes\": [\"minecraft:desert\"]}");
        TestHost.server.runCommand(player, "/otherstages reload");
    }

    // A tick on an allowed spot records it as the last safe position.
    private static ServerPlayer startAtSafeSpot() {
        ServerPlayer player = startWithDesert(true);
        player.setPos(5, 64, 3);
        TestHost.server.tick();
        return player;
    }

    @Test
    void loginInALockedBiomeReturnsToTheLastSafePosition() {
        ServerPlayer player = startAtSafeSpot();
        player.setPos(15, 64, 0);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(new Vec3(5, 64, 3), player.m_20182_());
    }

    @Test
    void respawnWithoutAnAllowedSafePositionMovesToANearbyAllowedSpot() {
        ServerPlayer player = startWithDesert(false);
        player.setPos(12.5, 64, 0.5);
        // This tick comes before the lock, so the desert spot itself is recorded as safe, and
        // after locking there is no allowed safe position to go back to.
        TestHost.server.tick();
        lockDesert(player);
        // Ground at y=63 for x 5-8 beside the desert; x=9 is a lava pool on the ground; air elsewhere.
        for (int x = 5; x <= 9; x++) {
            for (int z = -3; z <= 3; z++) {
                player.m_284548_().blocks.put(new BlockPos(x, 63, z), new BlockState(Blocks.STONE));
                if (x == 9) {
                    player.m_284548_().blocks.put(new BlockPos(x, 64, z), new BlockState(Blocks.LAVA));
                }
            }
        }

        // Expected (8.5, 64, -2.5): the x=9 column is ruled out by the lava, x 5-8 have stone at
        // y=63, and the chosen block x=8, z=-3 is centred by adding 0.5 to both.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        assertEquals(new Vec3(8.5, 64, -2.5), player.m_20182_(), "nearest spot on ground and out of the lava");
    }

    @Test
    void watchdogReturnsAPlayerLeftInsideAfterTwentyTicks() {
        ServerPlayer player = startAtSafeSpot();
        // The watchdog does nothing unless this setting is switched on.
        ConfigManager.ENABLE_MOVEMENT_RECOVERY_WATCHDOG.set(true);
        player.setPos(15, 64, 0);
        // Nineteen ticks leave the player at x=15; only the twentieth triggers the return.
        for (int i = 0; i < 19; i++) {
            TestHost.server.tick();
        }
        assertEquals(15, player.m_20185_());
        TestHost.server.tick();
        assertEquals(new Vec3(5, 64, 3), player.m_20182_());
    }

    @Test
    void vehicleGuardRemovesTheBoatAndReturnsItsRider() {
        ServerPlayer player = startAtSafeSpot();
        Boat boat = (Boat) EntityType.BOAT.create(player.m_284548_());
        // Boat and rider are both inside the desert; a single tick must return the rider to the
        // safe spot, leave it not riding, remove the boat and put an oak boat in inventory slot 0.
        boat.setPos(15, 64, 0);
        player.m_284548_().addFreshEntity(boat);
        player.startRiding(boat);
        player.setPos(15, 64.5, 0);

        TestHost.server.tick();

        assertEquals(new Vec3(5, 64, 3), player.m_20182_());
        assertFalse(player.m_20159_());
        assertTrue(boat.m_213877_());
        assertEquals(Items.OAK_BOAT, player.m_150109_().m_8020_(0).m_41720_());
    }
}

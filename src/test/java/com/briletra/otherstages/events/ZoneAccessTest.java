/*
 * Checks that locked dimensions, biomes and structures deny entry or actions and send the matching
 * warning packets. startWithIronAge writes one restriction file into the iron_age folder, reloads
 * the stages and then clears the shared packet log, so each test sees only packets caused by its
 * own actions. received filters that log by message class, and shows encodes a biome packet and
 * reads back its first boolean.
 */
package com.briletra.otherstages.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.client.gui.BiomeWarningOverlay;
import com.briletra.otherstages.client.gui.DimensionWarningOverlay;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.packets.BiomeWarningPacket;
import com.briletra.otherstages.network.packets.DimensionWarningPacket;
import com.briletra.otherstages.network.packets.StructureWarningPacket;

import io.netty.buffer.Unpooled;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class ZoneAccessTest {

    private static ServerPlayer startWithIronAge(String file, String json) {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", file, json);
        assertTrue(StageManager.reloadStages());
        SimpleChannel.packetLog.clear();
        return player;
    }

    private static <T> List<T> received(Class<T> type) {
        // Keeps the log's send order, which the biome test relies on when it compares [true,
        // false].
        return SimpleChannel.packetLog.stream().map(SimpleChannel.Delivery::message).filter(type::isInstance).map(type::cast).toList();
    }

    private static boolean shows(BiomeWarningPacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        packet.encode(buf);
        // Only the first value written by encode is read; the biome test treats it as the show or
        // hide flag.
        return buf.readBoolean();
    }

    @Test
    void lockedDimensionTravelIsCancelledAndLoginInsideReturnsToOverworld() {
        ServerPlayer player = startWithIronAge("blocked_dimensions.json", "{\"blocked_dimensions\": [\"minecraft:the_nether\"]}");
        // Travel to the listed nether must be cancelled, send exactly one warning packet and
        // switch the overlay on; the other dimension is not listed, so that travel goes through.
        assertTrue(MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(player, Level.f_46429_)));
        assertEquals(1, received(DimensionWarningPacket.class).size());
        assertTrue(DimensionWarningOverlay.isShowingWarning());
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(player, Level.f_46430_)));

        ServerLevel overworld = TestHost.server.m_129880_(Level.f_46428_);
        // Spawn block (7, 70, 7); the expected landing point adds 0.5 on x and z, giving (7.5, 70,
        // 7.5).
        overworld.sharedSpawn = new BlockPos(7, 70, 7);
        // the player logs out and comes back with a save inside the nether
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_8999_(TestHost.server.m_129880_(Level.f_46429_), 40, 80, 40, 0, 0);
        // Logging in inside the locked dimension must move the player to the overworld at its
        // shared spawn.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertSame(overworld, player.m_9236_());
        assertEquals(new Vec3(7.5, 70, 7.5), player.m_20182_());
    }

    @Test
    void lockedBiomeSendsWarningsAndClearOnLeaving() {
        ServerPlayer player = startWithIronAge("blocked_biomes.json", "{\"blocked_biomes\": [\"minecraft:desert\"]}");
        Holder<Biome> desert = player.m_9236_().m_9598_().m_175515_(Registries.f_256952_)
            .register(new ResourceLocation("minecraft", "desert"), new Biome());
        // The desert covers x and z 100 to 200, so (150, 64, 150) is inside and (20, 64, 20) is
        // outside.
        player.m_9236_().setBiome(new AABB(100, -64, 100, 200, 320, 200), desert);

        player.setPos(150, 64, 150);
        TestHost.server.tick();
        TestHost.server.tick();
        // Two ticks inside yield one packet, so the warning is sent on entering and not on every
        // tick; leaving sends one more with the flag false.
        assertEquals(List.of(true), received(BiomeWarningPacket.class).stream().map(ZoneAccessTest::shows).toList());
        assertTrue(BiomeWarningOverlay.isShowingWarning());

        player.setPos(20, 64, 20);
        TestHost.server.tick();
        assertEquals(List.of(true, false), received(BiomeWarningPacket.class).stream().map(ZoneAccessTest::shows).toList());
    }

    @Test
    void lockedStructureWarnsOnEntryAndDeniesActionsInside() {
        ServerPlayer player = startWithIronAge("blocked_structures.json", "{\"blocked_structures\": [\"minecraft:ancient_city\"]}");
        ServerLevel level = player.m_284548_();
        Structure city = level.m_9598_().m_175515_(Registries.f_256944_)
            .register(new ResourceLocation("minecraft", "ancient_city"), new Structure()).value();
        // Chunk (6, 6) covers blocks 96 to 111, matching the single piece's box from (96, 60, 96)
        // to (111, 70, 111); the player at (104, 62, 104) and every action target below fall
        // inside it.
        level.m_215010_().starts.add(new StructureStart(city, new ChunkPos(6, 6),
            List.of(new StructurePiece(new BoundingBox(96, 60, 96, 111, 70, 111)))));

        player.setPos(104, 62, 104);
        TestHost.server.tick();
        assertTrue(player.chatMessages.stream().anyMatch(c -> c.getString().contains("You entered a restricted structure: Ancient City")));
        List<StructureWarningPacket> warnings = received(StructureWarningPacket.class);
        assertEquals(1, warnings.size());
        assertEquals("Ancient City", warnings.get(0).getStructureName());
        assertTrue(warnings.get(0).isShowWarning());

        BlockState stone = new BlockState(Blocks.STONE);
        Entity zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(103, 62, 103);
        ThrowableProjectile pearl = EntityType.ENDER_PEARL.create(level);
        // With the player as owner, the pearl's impact at (105, 62, 105) counts as this player's
        // action inside the structure.
        pearl.owner = player;
        // Break, place, right-click, attack and pearl impact inside the box must all be cancelled,
        // and the denial for breaking goes to the action bar with the structure's name.
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, new BlockPos(100, 62, 100), stone, player)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, new BlockPos(101, 62, 101), stone, player)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
            new BlockPos(102, 62, 102), ItemStack.f_41583_)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, zombie)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(pearl, new HitResult(HitResult.Type.BLOCK, new Vec3(105, 62, 105)))));
        assertTrue(player.actionBarMessages.stream().anyMatch(c -> c.getString().startsWith("You cannot break in Ancient City")));
        // Placing at (300, 62, 300), outside the box, is not cancelled.
        assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, new BlockPos(300, 62, 300), stone, player)));
    }
}

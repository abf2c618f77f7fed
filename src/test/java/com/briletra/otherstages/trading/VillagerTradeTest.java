/*
 * Checks villager trade locks loaded from blocked_villager_trades.json. An interaction with a
 * villager is taken over and its offers are cut to the levels the player may trade at. A villager
 * left with no offers refuses with a chat message, and the level ranges in the file map to exact
 * locked levels.
 */
package com.briletra.otherstages.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageContext;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class VillagerTradeTest {

    /**
     * Writes the given lock entries into iron_age's file and loads them with the reload command.
     */
    private static ServerPlayer startWithTradeLocks(String trades) {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", "blocked_villager_trades.json", "{\"blocked_villager_trades\": [" + trades + "]}");
        TestHost.server.runCommand(player, "/otherstages reload");
        return player;
    }

    /**
     * Builds a villager of the given profession and level, gives it that many identical
     * emerald-for-stick offers, and adds it to the player's level.
     */
    private static Villager villager(ServerPlayer player, VillagerProfession profession, int level, int offers) {
        Villager villager = EntityType.VILLAGER.create(player.m_284548_());
        villager.data = new VillagerData(profession, level);
        for (int i = 0; i < offers; i++) {
            villager.m_6616_().add(new MerchantOffer(new ItemStack(Items.EMERALD), new ItemStack(Items.STICK)));
        }
        player.m_284548_().addFreshEntity(villager);
        return villager;
    }

    private static boolean interact(ServerPlayer player, Villager villager) {
        // EVENT_BUS.post returns true when a handler canceled the event, so true here means the
        // default interaction was taken over.
        return MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_, villager));
    }

    @Test
    void lockedTradesAreFilteredAndAVillagerWithNoneLeftRefuses() {
        ServerPlayer player = startWithTradeLocks(
                "{\"profession\": \"minecraft:librarian\", \"min_level\": 3}, {\"profession\": \"minecraft:farmer\"}");

        // Two offers per trade level: levels 1-2 keep the first four of ten offers.
        Villager librarian = villager(player, VillagerProfession.LIBRARIAN, 5, 10);
        librarian.reputation = 3;
        assertTrue(interact(player, librarian));
        assertEquals(4, ((MerchantMenu) player.f_36096_).trader.m_6616_().size());
        // The first kept offer's specialPriceDiff is -3, the negative of the reputation of 3 set
        // above.
        assertEquals(-3, ((MerchantMenu) player.f_36096_).trader.m_6616_().get(0).specialPriceDiff, "special prices updated");

        TestHost.server.tick();
        // The farmer entry gives no level, so every level is locked. All four offers go, and the
        // refusal names the profession, the villager's level and the stage's display name.
        assertTrue(interact(player, villager(player, VillagerProfession.FARMER, 2, 4)));
        assertEquals("You cannot trade with this Farmer (level 2) yet. Required stage: Iron Age",
                player.chatMessages.get(player.chatMessages.size() - 1).getString());
    }

    @Test
    void levelRangesLockTheListedLevels() {
        ServerPlayer player = startWithTradeLocks("{\"profession\": \"minecraft:librarian\", \"level\": 2}, "
                + "{\"profession\": \"any\", \"min_level\": 5}, "
                + "{\"profession\": \"minecraft:farmer\", \"min_level\": 3, \"max_level\": 1}");
        PlayerStageContext context = StageManager.createStageContext(player);

        // Worked results: librarian is locked at level 2 exactly, plus 5 from the any entry.
        // Farmer min_level 3 with the smaller max_level 1 locks only level 3, not 3 to 5, plus 5.
        // Cleric is locked only at 5.
        assertEquals(List.of(2, 5), lockedLevels(context, "librarian"));
        assertEquals(List.of(3, 5), lockedLevels(context, "farmer"));
        assertEquals(List.of(5), lockedLevels(context, "cleric"));
    }

    private static List<Integer> lockedLevels(PlayerStageContext context, String profession) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", profession);
        // Tries levels 1 to 5 and keeps those the context may not access.
        return IntStream.rangeClosed(1, 5).filter(level -> !StageManager.canAccessVillagerTradeLevel(context, id, level)).boxed().toList();
    }
}

/*
 * Checks how the items listed in iron_age's blocked_items.json are enforced for players who own
 * only the starting stage. startWithIronAgeItems writes that file, with optional extra JSON keys
 * spliced in, and reloads the stages before the test acts. Interaction events posted on the Forge
 * bus must come back cancelled, with one chat message per player. Crafting, equipping and a server
 * tick must take locked items away from the player. Menus matching a blocked class, package or
 * menu type must be closed on the next tick.
 */
package com.briletra.otherstages.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;
import com.briletra.otherstages.core.StageManager;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

class ItemRulesTest {
    /**
     * The %s sits after the blocked_items array and before the closing brace, so extra text has to
     * start with a comma to stay valid JSON; an empty string leaves just the item list.
     */
    private static final String IRON_AGE_ITEMS = """
        {"blocked_items": [{"item": "minecraft:diamond_sword"}, {"item": "minecraft:diamond_chestplate"},
          {"item": "minecraft:elytra"}, {"item": "minecraft:stone"}]%s}""";

    private static ServerPlayer startWithIronAgeItems(String extra) {
        ServerPlayer player = TestHost.start();
        TestHost.writeStageFile("iron_age", "blocked_items.json", IRON_AGE_ITEMS.formatted(extra));
        // The reload has to report success, otherwise the written file was not accepted and every
        // later check would be meaningless.
        assertTrue(StageManager.reloadStages());
        return player;
    }

    private static String chat(ServerPlayer player) {
        // Joins all chat lines, each followed by a newline; with no messages the result is an
        // empty string.
        return player.chatMessages.stream().map(c -> c.getString()).reduce("", (a, b) -> a + b + "\n");
    }

    @Test
    void lockedItemActionsAreCancelledWithRateLimitedMessage() {
        startWithIronAgeItems("");
        BlockPos pos = new BlockPos(3, 64, 3);
        BlockState stone = new BlockState(Blocks.STONE);
        // Each entry holds the verb expected in the denial message, the item put in the main hand,
        // and a factory that builds the event for a given player; bare-handed mining of stone and
        // placing stone check the block itself rather than the held tool.
        List<Action> actions = List.of(
            new Action("use", Items.DIAMOND_SWORD, p -> new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND, p.m_21205_())),
            new Action("wear", Items.DIAMOND_CHESTPLATE, p -> new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND, p.m_21205_())),
            new Action("mine with", Items.DIAMOND_SWORD, p -> new BlockEvent.BreakEvent(p.m_9236_(), pos, new BlockState(Blocks.CRAFTING_TABLE), p)),
            new Action("mine", Items.AIR, p -> new BlockEvent.BreakEvent(p.m_9236_(), pos, stone, p)),
            new Action("place", Items.STONE, p -> new BlockEvent.EntityPlaceEvent(p.m_9236_(), pos, stone, p)),
            new Action("attack with", Items.DIAMOND_SWORD, p -> new AttackEntityEvent(p, EntityType.ZOMBIE.create(p.m_9236_()))));
        for (Action action : actions) {
            // each action by a new player: the message limit is per player
            ServerPlayer p = TestHost.server.joinPlayer("Actor " + action.name(), 0);
            p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(action.held()));
            // post returns true for a cancelled event; the message must contain the verb and the
            // required stage's display name.
            assertTrue(MinecraftForge.EVENT_BUS.post(action.event().apply(p)), action.name());
            assertTrue(chat(p).contains("You cannot " + action.name() + " this item yet") && chat(p).contains("Iron Age"), chat(p));
            // Repeating the same action straight away adds no chat line, so exactly one message
            // remains.
            MinecraftForge.EVENT_BUS.post(action.event().apply(p));
            assertEquals(1, p.chatMessages.size(), "rate limited: " + action.name());
        }

        ServerPlayer crafter = TestHost.server.joinPlayer("Crafter", 0);
        ItemStack crafted = new ItemStack(Items.DIAMOND_SWORD);
        // The crafted stack is expected to be emptied rather than the event cancelled.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(crafter, crafted));
        assertTrue(crafted.m_41619_());
        assertTrue(chat(crafter).contains("You cannot craft this item yet"), chat(crafter));

        ServerPlayer wearer = TestHost.server.joinPlayer("Wearer", 0);
        ItemStack plate = new ItemStack(Items.DIAMOND_CHESTPLATE);
        wearer.m_8061_(EquipmentSlot.CHEST, plate);
        // The change event is posted by hand after the chestplate is put on; the handler must
        // empty the chest slot and send the wear message.
        MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(wearer, EquipmentSlot.CHEST, ItemStack.f_41583_, plate));
        assertTrue(wearer.m_6844_(EquipmentSlot.CHEST).m_41619_());
        assertTrue(chat(wearer).contains("You cannot wear this item yet"), chat(wearer));

        ServerPlayer owner = TestHost.server.joinPlayer("Owner", 0);
        StageManager.grantStage(owner, "iron_age");
        // Granting iron_age may add chat output, so the list is cleared before checking that an
        // owner's use is neither cancelled nor answered.
        owner.chatMessages.clear();
        owner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(owner, InteractionHand.MAIN_HAND, owner.m_21205_())));
        assertTrue(owner.chatMessages.isEmpty());
    }

    private record Action(String name, Item held, Function<ServerPlayer, Event> event) {
    }

    @Test
    void lockedItemsLeaveHotbarOffhandArmourAndCuriosOnTick() {
        ServerPlayer player = startWithIronAgeItems("");
        var inv = player.m_150109_();
        // Sticks in slots 9 to 34 leave slot 35 as the only free main slot; the hotbar sword moves
        // there, and then the offhand sword, chestplate and elytra have nowhere to go and are
        // dropped, in that order.
        for (int slot = 9; slot < 35; slot++) inv.m_6836_(slot, new ItemStack(Items.STICK, 64));
        inv.m_6836_(0, new ItemStack(Items.DIAMOND_SWORD));
        inv.m_6836_(1, new ItemStack(Items.STICK));
        player.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.DIAMOND_SWORD));
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
        ICuriosItemHandler curios = new ICuriosItemHandler();
        ICurioStacksHandler back = new ICurioStacksHandler(1, false);
        back.getStacks().setStackInSlot(0, new ItemStack(Items.ELYTRA));
        curios.getCurios().put("back", back);
        // Curios slots are checked only when the curios mod counts as loaded, so it is added for
        // this one tick and removed in finally, together with the inventory entry, so other tests
        // see no curios.
        ModList.get().loadedMods.add("curios");
        CuriosApi.INVENTORIES.put(player, curios);
        try {
            TestHost.server.tick();
        } finally {
            ModList.get().loadedMods.remove("curios");
            CuriosApi.INVENTORIES.remove(player);
        }

        assertTrue(inv.m_8020_(0).m_41619_());
        // The unlisted stick in slot 1 must stay where it is.
        assertSame(Items.STICK, inv.m_8020_(1).m_41720_());
        assertSame(Items.DIAMOND_SWORD, inv.m_8020_(35).m_41720_());
        assertTrue(player.m_21206_().m_41619_());
        assertTrue(player.m_6844_(EquipmentSlot.CHEST).m_41619_());
        assertTrue(back.getStacks().getStackInSlot(0).m_41619_());
        assertEquals(List.of(Items.DIAMOND_SWORD, Items.DIAMOND_CHESTPLATE, Items.ELYTRA),
            player.dropped.stream().map(ItemStack::m_41720_).toList());
        assertTrue(chat(player).contains("You cannot wear this item yet"), chat(player));
    }

    /**
     * Matched only by the blocked_menu_packages rule, because its class lives in this test's
     * package.
     */
    static class ModdedMenu extends AbstractContainerMenu {
        ModdedMenu(int id) {
            super(null, id);
        }
    }

    @Test
    void blockedMenusAreClosedWithMessage() {
        // Three rules: SmithingMenu by class name, anything in this test package by package, and
        // the generic 9x3 type.
        ServerPlayer player = startWithIronAgeItems("""
            , "blocked_menu_classes": ["net.minecraft.world.inventory.SmithingMenu"],
            "blocked_menu_packages": ["com.briletra.otherstages.events"], "blocked_menu_types": ["minecraft:generic_9x3"]""");
        List<AbstractContainerMenu> blocked = List.of(new SmithingMenu(1, player.m_150109_()), new ModdedMenu(2),
            new AbstractContainerMenu(MenuType.GENERIC_9x3, 3));
        for (AbstractContainerMenu menu : blocked) {
            // Setting f_36096_ and ticking once must set it back to f_36095_.
            player.f_36096_ = menu;
            TestHost.server.tick();
            assertSame(player.f_36095_, player.f_36096_, menu.getClass().getName());
        }
        // Three closed menus produce one chat line, so the menu message is rate limited across
        // them.
        assertEquals(List.of("This menu is locked. Required stage: Iron Age"),
            player.chatMessages.stream().map(c -> c.getString()).toList());

        // StonecutterMenu matches none of the three rules and stays open.
        player.f_36096_ = new StonecutterMenu(4, player.m_150109_());
        TestHost.server.tick();
        assertTrue(player.f_36096_ instanceof StonecutterMenu);
    }
}

/*
 * Enforces stage-based restrictions on the server by cancelling or denying block, item, attack,
 * crafting and placement events, and by moving blocked items out of hotbar, offhand, armor and
 * curio slots. Login, respawn and dimension change sync stages and queue a delayed sanitize pass,
 * which the end-of-tick handler counts down alongside a per-player menu check and a sanitize every
 * 60 ticks. Per-player state lives in static concurrent maps keyed by UUID, shared by every
 * instance and cleared on logout. Warnings go through one shared cooldown per player.
 */
package com.briletra.otherstages.events;

import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.integration.RecipeViewerManager;
import com.briletra.otherstages.integration.curios.CuriosIntegrationBridge;
import com.briletra.otherstages.network.NetworkHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class StageEventHandler {

    /**
     * Debug record of the last open menu: class and package names, menu type id, slot count and
     * the wall-clock time it was captured.
     */
    public record MenuDebugSnapshot(
        String className,
        String packageName,
        ResourceLocation menuTypeId,
        int slotCount,
        long capturedAtMillis
    ) {}

    /**
     * Wall-clock millis of the last warning each player was sent, read and written only by
     * shouldSendMessage.
     */
    private static final Map<UUID, Long> lastMessageTime = new ConcurrentHashMap<>();
    /**
     * Latest menu snapshot per player, readable from outside through getLastMenuSnapshot.
     */
    private static final Map<UUID, MenuDebugSnapshot> lastMenuSnapshots = new ConcurrentHashMap<>();
    /**
     * Last menu signature and stage version seen per player, so the tick handler re-checks a menu
     * only when one of them changes.
     */
    private static final Map<UUID, MenuTrackingState> menuTrackingStates = new ConcurrentHashMap<>();
    /**
     * Ticks left before a queued sanitize pass runs; a value of 0 means it runs on the next
     * processing tick.
     */
    private static final Map<UUID, Integer> pendingSanitizeTicks = new ConcurrentHashMap<>();
    /**
     * Minimum gap in milliseconds between two warnings to the same player.
     */
    private static final long MESSAGE_COOLDOWN = 3000;
    private static final int PERIODIC_SANITIZE_INTERVAL_TICKS = 60;
    /**
     * Short delay after a sync so the sanitize pass runs a few ticks later instead of within the
     * sync call itself.
     */
    private static final int POST_SYNC_SANITIZE_DELAY_TICKS = 3;

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            syncPlayerState(serverPlayer);
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // All four maps are cleared so a player who leaves leaves no pending sanitize, tracking
        // state or cooldown behind.
        UUID playerId = event.getEntity().m_20148_();
        lastMessageTime.remove(playerId);
        lastMenuSnapshots.remove(playerId);
        menuTrackingStates.remove(playerId);
        pendingSanitizeTicks.remove(playerId);
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            syncPlayerState(serverPlayer);
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            syncPlayerState(serverPlayer);
        }
    }

    /**
     * Public hook for other code after a player's stages change; non-ServerPlayer arguments are
     * ignored. The recipe viewer is notified only when the level's f_46443_ flag is set.
     */
    public static void onStagesUpdated(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            NetworkHandler.syncPlayerStages(serverPlayer);
            if (player.m_9236_().f_46443_) {
                RecipeViewerManager.onPlayerStagesChanged(player);
            }
        }
    }

    // Prevent breaking blocks
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlayerLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Fake players are skipped here and in the other interaction handlers, so automation is
        // never blocked by stages.
        if (event.getEntity() instanceof FakePlayer) return;
        
        Player player = event.getEntity();
        ItemStack tool = player.m_21205_();
        
        // The tool is checked before the block, so when both are blocked the player sees the
        // mine_with warning and the block check never runs.
        if (!StageManager.canMineWith(player, tool)) {
            event.setCanceled(true);
            sendBlockedMessage(player, tool, "mine_with");
            return;
        }
        
        // The targeted block is turned into its item form so the same item rules decide whether
        // the block itself may be mined.
        ItemStack blockAsItem = new ItemStack(event.getLevel().m_8055_(event.getPos()).m_60734_().m_5456_());
        if (StageManager.isItemBlocked(player, blockAsItem)) {
            event.setCanceled(true);
            sendBlockedMessage(player, blockAsItem, "mine");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlayerRightClick(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof FakePlayer) return;
        
        Player player = event.getEntity();
        ItemStack item = event.getItemStack();
        
        // Blocked armor and elytra are cancelled the same way as other items; only the warning's
        // action key differs, wear instead of use.
        if (isEquippableArmor(item) && StageManager.isItemBlocked(player, item)) {
            event.setCanceled(true);
            sendBlockedMessage(player, item, "wear");
            return;
        }
        
        if (StageManager.isItemBlocked(player, item)) {
            event.setCanceled(true);
            sendBlockedMessage(player, item, "use");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlayerRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof FakePlayer) return;
        
        Player player = event.getEntity();
        ItemStack item = event.getItemStack();
        BlockState state = event.getLevel().m_8055_(event.getPos());
        BlockEntity blockEntity = event.getLevel().m_7702_(event.getPos());

        // Block interaction rules come first and cancel the whole event, taking precedence over
        // the item and block checks below.
        if (StageManager.isBlockInteractionBlocked(player, state, blockEntity)) {
            event.setCanceled(true);
            sendBlockedBlockInteractionMessage(player, state, blockEntity);
            return;
        }
        
        // Block using blocked items
        if (!item.m_41619_() && StageManager.isItemBlocked(player, item)) {
            event.setCanceled(true);
            sendBlockedMessage(player, item, "use");
            return;
        }
        
        // Deny using blocked blocks
        ItemStack blockAsItem = new ItemStack(state.m_60734_().m_5456_());
        if (StageManager.isItemBlocked(player, blockAsItem)) {
            // Only the block's own use is denied; the event is not cancelled, so Forge may still
            // let the held item act.
            event.setUseBlock(Event.Result.DENY);
            sendBlockedMessage(player, blockAsItem, "use");
        }
    }

    /**
     * True for ArmorItem and ElytraItem subclasses only; other wearables fall through to the plain
     * use check.
     */
    private boolean isEquippableArmor(ItemStack stack) {
        return (stack.m_41720_() instanceof ArmorItem) ||
               (stack.m_41720_() instanceof ElytraItem);
    }


    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlayerAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof FakePlayer) return;
        
        Player player = event.getEntity();
        ItemStack weapon = player.m_21205_();
        
        // Unlike the other item checks, this asks canAttackWith, so the attack rule can differ
        // from the general item block.
        if (!StageManager.canAttackWith(player, weapon)) {
            event.setCanceled(true);
            sendBlockedMessage(player, weapon, "attack_with");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Runs at HIGHEST priority and only for ServerPlayers, so the result is cleared before
        // lower-priority listeners see it.
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack result = event.getCrafting();
            if (!result.m_41619_() && StageManager.isItemBlocked(player, result)) {
                // The copy is taken first so the warning can still show the crafted item after the
                // result stack is cleared.
                ItemStack craftedCopy = result.m_41777_();
                result.m_41764_(0); // Delete the crafted item
                sendBlockedMessage(player, craftedCopy, "craft");
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // A pickup can land a blocked item in the hotbar, so the whole accessible set of slots
            // is swept rather than only the picked stack.
            sanitizeBlockedAccessibleSlots(serverPlayer);
        }
    }

    @SubscribeEvent
    public void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity().m_20193_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player instanceof FakePlayer) return;
        // Only the incoming stack is tested, but the sweep that follows clears every blocked
        // accessible slot, not just the changed one.
        if (!event.getTo().m_41619_() && StageManager.isItemBlocked(player, event.getTo())) {
            sanitizeBlockedAccessibleSlots(player);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work below runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        // Queued sweeps are processed before the per-player loop, so a countdown that reaches its
        // end runs in the same tick it expires.
        processPendingSanitizations(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            trackAndEnforceOpenMenu(player);
            if (shouldRunPeriodicSanitize(player)) {
                sanitizeBlockedAccessibleSlots(player);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof FakePlayer) return;
        
        Player player = event.getPlayer();
        ItemStack tool = player.m_21205_();
        
        // Checked again at break time as well as on left click; the order and warnings mirror
        // onPlayerLeftClick.
        if (!StageManager.canMineWith(player, tool)) {
            event.setCanceled(true);
            sendBlockedMessage(player, tool, "mine_with");
            return;
        }
        
        ItemStack blockAsItem = new ItemStack(event.getState().m_60734_().m_5456_());
        if (StageManager.isItemBlocked(player, blockAsItem)) {
            event.setCanceled(true);
            sendBlockedMessage(player, blockAsItem, "mine");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof FakePlayer) return;
        
        if (event.getEntity() instanceof Player player) {
            // The stack checked is the one from m_21205_, not the placed block state, so placement
            // is judged by the item in that slot.
            ItemStack heldItem = player.m_21205_();
            if (StageManager.isItemBlocked(player, heldItem)) {
                event.setCanceled(true);
                sendBlockedMessage(player, heldItem, "place");
            }
        }
    }

    /**
     * Sweeps hotbar slots 0 to 8, the offhand, the four armor slots and curio slots, moving each
     * blocked stack into main slots 9 to 35 or dropping it. Only the first removed stack of each
     * kind is remembered, and at most one warning is sent, preferring wear for armor or curios
     * over use for hotbar or offhand.
     */
    private void sanitizeBlockedAccessibleSlots(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_213877_()) {
            return;
        }

        Inventory inventory = player.m_150109_();
        ItemStack removedActiveItem = ItemStack.f_41583_;
        ItemStack removedEquippedItem = ItemStack.f_41583_;
        boolean changed = false;

        // Only hotbar slots are swept here; blocked stacks already in main inventory slots 9 to 35
        // are left alone, which is also where removed stacks are sent.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_() || !StageManager.isItemBlocked(player, stack)) {
                continue;
            }

            if (removedActiveItem.m_41619_()) {
                removedActiveItem = stack.m_41777_();
            }
            ItemStack removed = stack.m_41777_();
            // The slot is cleared before moving the copy so the search in
            // moveToMainInventoryOrDrop can never merge the stack back into the slot it came from.
            inventory.m_6836_(slot, ItemStack.f_41583_);
            moveToMainInventoryOrDrop(player, removed);
            changed = true;
        }

        ItemStack offhand = player.m_21206_();
        if (!offhand.m_41619_() && StageManager.isItemBlocked(player, offhand)) {
            if (removedActiveItem.m_41619_()) {
                removedActiveItem = offhand.m_41777_();
            }
            ItemStack removed = offhand.m_41777_();
            player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            moveToMainInventoryOrDrop(player, removed);
            changed = true;
        }

        for (EquipmentSlot slot : new EquipmentSlot[]{
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
        }) {
            ItemStack armorItem = player.m_6844_(slot);
            if (!armorItem.m_41619_() && StageManager.isItemBlocked(player, armorItem)) {
                if (removedEquippedItem.m_41619_()) {
                    removedEquippedItem = armorItem.m_41777_();
                }
                ItemStack removed = armorItem.m_41777_();
                player.m_8061_(slot, ItemStack.f_41583_);
                moveToMainInventoryOrDrop(player, removed);
                changed = true;
            }
        }

        // A one-element array holds the first removed curio because the lambda below may only
        // capture effectively final locals.
        final ItemStack[] removedCurio = new ItemStack[]{ItemStack.f_41583_};
        boolean curiosChanged = CuriosIntegrationBridge.sanitizeBlockedSlots(player, removedStack -> {
            if (removedCurio[0].m_41619_()) {
                removedCurio[0] = removedStack.m_41777_();
            }
            moveToMainInventoryOrDrop(player, removedStack.m_41777_());
        });
        if (curiosChanged) {
            // A removed curio is reported only when no armor piece was removed; otherwise the
            // armor piece stays the wear warning's subject.
            if (removedEquippedItem.m_41619_()) {
                removedEquippedItem = removedCurio[0];
            }
            changed = true;
        }

        // The follow-up calls on the inventory and the open menu, and the warning, run only when
        // something moved.
        if (changed) {
            inventory.m_6596_();
            player.f_36096_.m_38946_();
            if (!removedEquippedItem.m_41619_()) {
                sendBlockedMessage(player, removedEquippedItem, "wear");
            } else if (!removedActiveItem.m_41619_()) {
                sendBlockedMessage(player, removedActiveItem, "use");
            }
        }
    }

    private void syncPlayerState(ServerPlayer player) {
        // The getPlayerData call comes before ensureDefaultStartingStage and the network sync, so
        // the sync sends data that exists and includes any default stage.
        StageManager.getPlayerData(player);
        StageManager.ensureDefaultStartingStage(player);
        NetworkHandler.syncPlayerStages(player);
        queueBlockedSlotSanitize(player, POST_SYNC_SANITIZE_DELAY_TICKS);
    }

    private void queueBlockedSlotSanitize(ServerPlayer player, int delayTicks) {
        if (player == null) {
            return;
        }
        // put replaces any pending countdown, so repeated queueing restarts the delay instead of
        // stacking sweeps; negative delays are clamped to 0.
        pendingSanitizeTicks.put(player.m_20148_(), Math.max(0, delayTicks));
    }

    private void processPendingSanitizations(MinecraftServer server) {
        if (pendingSanitizeTicks.isEmpty()) {
            return;
        }

        // ConcurrentHashMap iterators tolerate put and remove during iteration. With a delay of 3
        // the value goes 3, 2, 1, 0 on successive ticks and the sweep runs on the fourth.
        for (var entry : pendingSanitizeTicks.entrySet()) {
            UUID playerId = entry.getKey();
            int remainingTicks = entry.getValue();
            if (remainingTicks > 0) {
                pendingSanitizeTicks.put(playerId, remainingTicks - 1);
                continue;
            }

            // The entry is removed whether or not the player is still online, so a departed
            // player's entry never lingers.
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            pendingSanitizeTicks.remove(playerId);
            if (player != null) {
                sanitizeBlockedAccessibleSlots(player);
            }
        }
    }

    private boolean shouldRunPeriodicSanitize(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        // True when f_19797_ is a multiple of 60, for example 0, 60 or 120, so each player is
        // swept about every 60 ticks.
        return player.f_19797_ % PERIODIC_SANITIZE_INTERVAL_TICKS == 0;
    }

    public static MenuDebugSnapshot getLastMenuSnapshot(Player player) {
        if (player == null) {
            return null;
        }

        return lastMenuSnapshots.get(player.m_20148_());
    }

    public static MenuDebugSnapshot createMenuSnapshot(AbstractContainerMenu menu) {
        if (menu == null) {
            return null;
        }

        // createMenuSignature returns null only for a null menu, which was already handled, so
        // this check does not fire for a non-null menu.
        MenuSignature signature = createMenuSignature(menu);
        if (signature == null) {
            return null;
        }

        String className = signature.className();
        // The package name falls back to an empty string when the menu class has no Package
        // object.
        String packageName = menu.getClass().getPackage() != null ? menu.getClass().getPackage().getName() : "";
        return new MenuDebugSnapshot(
            className,
            packageName,
            signature.menuTypeId(),
            signature.slotCount(),
            System.currentTimeMillis()
        );
    }

    private static MenuSignature createMenuSignature(AbstractContainerMenu menu) {
        if (menu == null) {
            return null;
        }

        // Class name, menu type id and slot count together identify a menu; a change in any of
        // them counts as a new menu in trackAndEnforceOpenMenu.
        return new MenuSignature(
            menu.getClass().getName(),
            StageManager.getMenuTypeId(menu),
            menu.f_38839_.size()
        );
    }

    /**
     * Merges into matching stacks in slots 9 to 35 first, then fills the first empty slot there,
     * then drops what is left. Example: 20 items and a matching slot holding 50 of 64 move 14
     * there; the other 6 go to an empty slot or are dropped.
     */
    private void moveToMainInventoryOrDrop(Player player, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }

        Inventory inventory = player.m_150109_();
        // Works on a copy so the caller's stack is never changed.
        ItemStack remaining = stack.m_41777_();
        for (int slot = 9; slot < 36 && !remaining.m_41619_(); slot++) {
            ItemStack existing = inventory.m_8020_(slot);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, remaining)) {
                continue;
            }

            int maxStackSize = existing.m_41741_();
            int space = maxStackSize - existing.m_41613_();
            if (space > 0) {
                int moved = Math.min(space, remaining.m_41613_());
                existing.m_41769_(moved);
                remaining.m_41774_(moved);
                inventory.m_6836_(slot, existing);
            }
        }

        for (int slot = 9; slot < 36 && !remaining.m_41619_(); slot++) {
            ItemStack existing = inventory.m_8020_(slot);
            if (existing.m_41619_()) {
                // One empty slot takes the whole remainder, so this loop stops after the first
                // empty slot it fills.
                inventory.m_6836_(slot, remaining.m_41777_());
                remaining.m_41764_(0);
            }
        }

        if (!remaining.m_41619_()) {
            player.m_36176_(remaining, false);
        }
    }

    private void trackAndEnforceOpenMenu(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_213877_()) {
            return;
        }

        // Returns when f_36096_ is null or is the same object as f_36095_, so only other open
        // menus are tracked and checked.
        if (player.f_36096_ == null || player.f_36096_ == player.f_36095_) {
            return;
        }

        MenuSignature currentSignature = createMenuSignature(player.f_36096_);
        if (currentSignature == null) {
            return;
        }

        long currentStageVersion = StageManager.getPlayerData(player).getStateVersion();
        MenuTrackingState previousState = menuTrackingStates.get(player.m_20148_());
        // A different container id or signature counts as a new menu; a changed stage version
        // alone forces a re-check of the same menu.
        boolean menuChanged = previousState == null
            || previousState.containerId() != player.f_36096_.f_38840_
            || !previousState.signature().equals(currentSignature);
        boolean stagesChanged = previousState == null || previousState.stageVersion() != currentStageVersion;
        if (!menuChanged && !stagesChanged) {
            return;
        }

        // A fresh snapshot is taken only for a new menu; when only stages changed, the previous
        // snapshot is kept with its original capture time.
        MenuDebugSnapshot snapshot = menuChanged ? createMenuSnapshot(player.f_36096_) : null;
        if (snapshot == null && previousState != null) {
            snapshot = previousState.snapshot();
        }
        if (snapshot != null) {
            lastMenuSnapshots.put(player.m_20148_(), snapshot);
        }
        // Tracking state is stored before the block check so the same menu and stage version are
        // not re-evaluated on the next tick.
        menuTrackingStates.put(player.m_20148_(), new MenuTrackingState(
            player.f_36096_.f_38840_,
            currentSignature,
            currentStageVersion,
            snapshot
        ));

        if (StageManager.isMenuBlocked(player, player.f_36096_)) {
            sendBlockedMenuMessage(player);
            // The menu is closed after the warning; the cooldown limits only the message, never
            // the closing.
            player.m_6915_();
        }
    }

    // Helper methods
    public static void sendBlockedMessage(Player player, ItemStack item, String action) {
        if (!shouldSendMessage(player)) return;
        
        Component requiredStage = StageManager.getRequiredStage(player, item);
        if (requiredStage != null) {
            // The action string is appended to a translation key such as
            // otherstages.item_blocked.action.mine_with, followed by the item name in white and
            // the required stage in yellow.
            Component message = Component.m_237110_("otherstages.item_blocked.warning",
                    Component.m_237115_("otherstages.item_blocked.action." + action))
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(item.m_41611_().m_6881_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(requiredStage.m_6881_().m_130940_(ChatFormatting.YELLOW));
            player.m_213846_(message);
        }
    }

    public static void sendBlockedMenuMessage(Player player) {
        if (!shouldSendMessage(player)) return;
        
        // Looks up the stage for the menu that is currently open, so it must be called before that
        // menu is closed.
        Component requiredStage = StageManager.getRequiredStageForMenu(player, player.f_36096_);
        if (requiredStage != null) {
            Component message = Component.m_237115_("otherstages.menu_blocked.warning")
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(requiredStage.m_6881_().m_130940_(ChatFormatting.YELLOW));
            player.m_213846_(message);
        }
    }
    
    public static void sendBlockedRecipeMessage(Player player, ResourceLocation recipeId) {
        if (!shouldSendMessage(player)) return;
        
        Component requiredStage = StageManager.getRequiredStageForRecipe(player, recipeId);
        if (requiredStage != null) {
            Component message = Component.m_237115_("otherstages.recipe_blocked.warning")
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(requiredStage.m_6881_().m_130940_(ChatFormatting.YELLOW));
            player.m_213846_(message);
        }
    }

    public static void sendBlockedBlockInteractionMessage(Player player, BlockState state, BlockEntity blockEntity) {
        if (!shouldSendMessage(player)) return;

        Component requiredStage = StageManager.getRequiredStageForBlockInteraction(player, state, blockEntity);
        if (requiredStage != null) {
            Component message = Component.m_237115_("otherstages.block_interaction_blocked.warning")
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(requiredStage.m_6881_().m_130940_(ChatFormatting.YELLOW));
            player.m_213846_(message);
        }
    }

    private static boolean shouldSendMessage(Player player) {
        UUID playerId = player.m_20148_();
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastMessageTime.get(playerId);
        // Strictly more than 3000 ms must pass: a warning at 1000 allows the next at 4001, while
        // an attempt at 3500 is refused and does not move the timestamp.
        if (lastTime == null || currentTime - lastTime > MESSAGE_COOLDOWN) {
            lastMessageTime.put(playerId, currentTime);
            return true;
        }
        return false;
    }

    private record MenuSignature(String className, ResourceLocation menuTypeId, int slotCount) {}
    /**
     * Stores the stage version alongside the menu so the tick handler can see whether stages
     * changed while the same menu stayed open.
     */
    private record MenuTrackingState(int containerId, MenuSignature signature, long stageVersion, MenuDebugSnapshot snapshot) {}
}

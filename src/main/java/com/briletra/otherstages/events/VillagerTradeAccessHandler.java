/*
 * Decides on the server whether a player's click on a villager opens the normal trade screen, a
 * reduced one, or nothing. Both entity-interact events feed handleVillagerInteract, which first
 * defers to vanilla in several cases. It returns without cancelling when the player's stage
 * context grants full access at the villager's level. Otherwise it keeps only the offers whose
 * inferred trade level the stages allow, and either opens a FilteredVillagerMerchant with them or
 * cancels the click and sends a rate-limited red chat warning. Two concurrent maps keyed by player
 * UUID hold per-player state, and both are cleared on logout.
 */
package com.briletra.otherstages.events;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageContext;
import com.briletra.otherstages.trading.FilteredVillagerMerchant;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VillagerTradeAccessHandler {
    /**
     * Offers are assumed to come in groups of this size per trade level, so indexes 0-1 count as
     * level 1, 2-3 as level 2, and so on.
     */
    private static final int OFFERS_PER_TRADE_LEVEL = 2;
    private static final Map<UUID, Long> lastWarningTime = new ConcurrentHashMap<>();
    /**
     * Holds the value of player.m_284548_().m_46467_() from the last click that was filtered or
     * blocked, so a repeat event with the same value can be cancelled without opening a second
     * menu.
     */
    private static final Map<UUID, Long> lastHandledTradeTick = new ConcurrentHashMap<>();
    /**
     * Compared against System.currentTimeMillis(), so the cooldown uses wall-clock time and does
     * not depend on game ticks.
     */
    private static final long WARNING_COOLDOWN = 2000; // 2 seconds in milliseconds

    /**
     * Looked up once when the class loads; it stays null if the lookup failed, and every later
     * invocation is then silently skipped.
     */
    private static final Method UPDATE_SPECIAL_PRICES_METHOD = resolveUpdateSpecialPricesMethod();

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        handleVillagerInteract(event, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        handleVillagerInteract(event, event.getTarget());
    }

    private static void handleVillagerInteract(PlayerInteractEvent event, Entity target) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player instanceof FakePlayer) return;
        // Off-hand events are ignored, so one click is judged once rather than once per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        if (!(target instanceof Villager villager)) return;
        if (!canVillagerOfferTrades(villager)) return;
        // Both subscribed events route here, so a second event after an already handled click is
        // cancelled with the same result instead of opening the menu again or repeating the
        // warning.
        if (wasTradeHandledThisTick(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.m_19078_(player.m_9236_().m_5776_()));
            return;
        }

        if (shouldLetVanillaHandle(player, villager)) {
            return;
        }

        PlayerStageContext context = StageManager.createStageContext(player);
        // Full access returns without marking or cancelling, so vanilla opens the unfiltered trade
        // screen.
        if (StageManager.hasFullVillagerTradeAccess(
                context,
                StageManager.getVillagerProfessionId(villager),
                villager.m_7141_().m_35576_()
        )) {
            return;
        }

        FilteredTradeResult filteredTradeResult = filterAccessibleOffers(context, villager);
        if (!filteredTradeResult.offers().isEmpty()) {
            // The player is marked before the menu opens, so any further interact event carrying
            // the same stored value is cancelled at the tick check.
            markTradeHandled(player);

            openFilteredTradeMenu(player, villager, filteredTradeResult);

            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.m_19078_(player.m_9236_().m_5776_()));
            return;
        }

        // This is reached when no offer passes the stage check, so the click is cancelled and no
        // menu opens.
        markTradeHandled(player);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(player.m_9236_().m_5776_()));
        sendTradeBlockedWarning(player, villager);
    }

    private static boolean canVillagerOfferTrades(Villager villager) {
        // The villager is rejected when m_6084_ is false or m_6162_ is true, and also when its
        // profession is either f_35585_ or f_35596_.
        if (!villager.m_6084_() || villager.m_6162_()) return false;

        var profession = villager.m_7141_().m_35571_();
        return profession != VillagerProfession.f_35585_ && profession != VillagerProfession.f_35596_;
    }

    private static boolean shouldLetVanillaHandle(ServerPlayer player, Villager villager) {
        // Villagers already trading or sleeping, and sneaking players, are left to vanilla
        if (villager.m_35306_() || villager.m_5803_() || player.m_36341_()) {
            return true;
        }

        // Spawn egg usage is left to vanilla
        if (player.m_21205_().m_41720_() instanceof SpawnEggItem) {
            return true;
        }

        // Only handle if villager has trades available
        return villager.m_6616_().isEmpty();
    }

    private static FilteredTradeResult filterAccessibleOffers(PlayerStageContext context, Villager villager) {
        MerchantOffers originalOffers = villager.m_6616_();
        MerchantOffers filteredOffers = new MerchantOffers();
        ResourceLocation professionId = StageManager.getVillagerProfessionId(villager);
        int villagerLevel = villager.m_7141_().m_35576_();

        int highestVisibleTradeLevel = 0;
        for (int offerIndex = 0; offerIndex < originalOffers.size(); offerIndex++) {
            MerchantOffer offer = originalOffers.get(offerIndex);
            // A villager at level 3 with offer index 5 gives inferred level 5 / 2 + 1 = 3, capped
            // at 3, so the result is 3.
            int tradeLevel = resolveTradeLevel(villagerLevel, offerIndex);
            if (StageManager.canAccessVillagerTradeLevel(context, professionId, tradeLevel)) {
                filteredOffers.add(offer);
                // This stays 0 only when nothing passes the check; the menu is opened only for a
                // non-empty list, so it receives 1 or more.
                highestVisibleTradeLevel = Math.max(highestVisibleTradeLevel, tradeLevel);
            }
        }

        // The flag is true whenever at least one offer was dropped, and it is passed to the
        // filtered merchant.
        boolean partialAccess = filteredOffers.size() < originalOffers.size();
        return new FilteredTradeResult(filteredOffers, highestVisibleTradeLevel, partialAccess);
    }

    private static int resolveTradeLevel(int villagerLevel, int offerIndex) {
        int inferredTradeLevel = (offerIndex / OFFERS_PER_TRADE_LEVEL) + 1;
        // The villager level is floored at 1 before it caps the result. A level-2 villager's offer
        // at index 7 infers level 4 and is capped to 2, while a level of 0 makes every offer count
        // as level 1.
        return Math.min(Math.max(villagerLevel, 1), inferredTradeLevel);
    }

    private static void openFilteredTradeMenu(
            ServerPlayer player,
            Villager villager,
            FilteredTradeResult filteredTradeResult
    ) {
        // The filtered list holds the same MerchantOffer objects as the villager's own list, so
        // any change this call makes to them shows up in the filtered menu.
        invokeUpdateSpecialPrices(villager, player);
        villager.m_7189_(player);
        player.m_36220_(Stats.f_12940_);

        FilteredVillagerMerchant filteredMerchant = new FilteredVillagerMerchant(
                villager,
                filteredTradeResult.offers(),
                filteredTradeResult.partialAccess()
        );
        // The third argument is the highest trade level among the kept offers, not the villager's
        // own level.
        filteredMerchant.m_45301_(
                player,
                villager.m_5446_(),
                filteredTradeResult.visibleTradeLevel()
        );
    }

    private static Method resolveUpdateSpecialPricesMethod() {
        try {
            // The private Villager method is looked up by its runtime name with a single Player
            // parameter, and setAccessible allows calls from outside the class.
            Method method = Villager.class.getDeclaredMethod("m_35540_", Player.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            OtherStagesMod.LOGGER.error("Failed to access Villager#updateSpecialPrices for filtered trading", exception);
            return null;
        }
    }

    private static void invokeUpdateSpecialPrices(Villager villager, ServerPlayer player) {
        if (UPDATE_SPECIAL_PRICES_METHOD == null) {
            return;
        }

        try {
            UPDATE_SPECIAL_PRICES_METHOD.invoke(villager, player);
        } catch (ReflectiveOperationException exception) {
            OtherStagesMod.LOGGER.error("Failed to update villager special prices for filtered trading", exception);
        }
    }

    private static boolean wasTradeHandledThisTick(ServerPlayer player) {
        Long lastHandledTick = lastHandledTradeTick.get(player.m_20148_());
        // The stored Long is unboxed for the comparison, and the null check covers players who
        // have never been handled.
        return lastHandledTick != null && lastHandledTick == player.m_284548_().m_46467_();
    }

    private static void markTradeHandled(ServerPlayer player) {
        lastHandledTradeTick.put(player.m_20148_(), player.m_284548_().m_46467_());
    }

    private static void sendTradeBlockedWarning(ServerPlayer player, Villager villager) {
        UUID playerId = player.m_20148_();
        long currentTime = System.currentTimeMillis();

        // Check cooldown
        Long lastWarning = lastWarningTime.get(playerId);
        // A warning within 2000 ms of the last one is dropped. The timestamp is only updated when
        // a warning is actually sent, so constant clicking still yields one message every 2
        // seconds.
        if (lastWarning != null && currentTime - lastWarning < WARNING_COOLDOWN) {
            return;
        }
        lastWarningTime.put(playerId, currentTime);

        // Get trade level info
        ResourceLocation professionId = StageManager.getVillagerProfessionId(villager);
        String professionName = formatProfessionName(professionId);
        int villagerLevel = villager.m_7141_().m_35576_();

        // Get required stage for this villager's trades
        String requiredStage = StageManager.getRequiredStageForVillagerTrade(player, villager);

        // Send warning message to player's chat
        Component message = Component.m_237110_(
                "otherstages.villager_trade_blocked",
                professionName,
                villagerLevel,
                requiredStage != null ? requiredStage : ""
        ).m_130940_(ChatFormatting.RED);

        // Only the player who clicked receives the message.
        player.m_213846_(message);
    }

    /**
     * Formats a profession ResourceLocation into a readable name.
     * Example: minecraft:librarian -> Librarian
     */
    private static String formatProfessionName(ResourceLocation professionId) {
        if (professionId == null) return "Villager";
        
        String path = professionId.m_135815_();
        if ("none".equals(path)) {
            return "Unemployed";
        }
        
        // Capitalize first letter of each word (split by underscore)
        return Arrays.stream(path.split("_"))
                .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                .collect(Collectors.joining(" "));
    }

    // Clean up cooldown map when player logs out
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are cleared, so a returning player starts with no cooldown and no stored
        // value.
        lastWarningTime.remove(event.getEntity().m_20148_());
        lastHandledTradeTick.remove(event.getEntity().m_20148_());
    }

    /**
     * Carries the kept offers, the highest kept trade level and whether any offer was removed from
     * filtering to the menu opener.
     */
    private record FilteredTradeResult(MerchantOffers offers, int visibleTradeLevel, boolean partialAccess) {
    }
}

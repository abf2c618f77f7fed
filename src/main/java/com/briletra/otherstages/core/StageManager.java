/*
 * Decides whether a player may use items, enchantments, menus, blocks, recipes, mobs, structures,
 * dimensions, biomes and villager trades, by checking them against an immutable
 * RestrictionSnapshot held in a volatile field. Each check takes the snapshot's per-category list
 * of stage definitions and asks each definition whether it blocks the target. When one does, it
 * tests whether the player meets that stage through playerHasStageOrHigher, whose rule depends on
 * the snapshot's requirement mode. Per-player unlocked stages live in PLAYER_DATA, and item
 * results are memoized in CACHE, which must be invalidated whenever a player's stages change or a
 * new snapshot is published. The reporting methods walk the same lists and return the first
 * blocking stage's display name or unlock hints instead of a boolean.
 */
package com.briletra.otherstages.core;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.cache.StageCache;
import com.briletra.otherstages.data.PlayerStageContext;
import com.briletra.otherstages.data.PlayerStageData;
import com.briletra.otherstages.data.StageDefinition;
import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.packets.StageUnlockedPacket;
import com.briletra.otherstages.snapshot.LoadDiagnostic;
import com.briletra.otherstages.snapshot.RequirementMode;
import com.briletra.otherstages.snapshot.RestrictionCompiler;
import com.briletra.otherstages.snapshot.RestrictionIndexes;
import com.briletra.otherstages.snapshot.RestrictionSnapshot;
import com.briletra.otherstages.snapshot.StageDefinitionLoadResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.registries.ForgeRegistries;

public class StageManager {
    /**
     * Villager trade levels are checked from 1 up to the villager's level, capped at 5;
     * normalizeVillagerTradeLevel lets the lower bound fall to 0, which means no level is
     * accessible.
     */
    private static final int MIN_VILLAGER_TRADE_LEVEL = 1;
    private static final int MAX_VILLAGER_TRADE_LEVEL = 5;
    
    /**
     * Created lazily by getPlayerData and kept until clearPlayerData or clearAllPlayerData; the
     * concurrent map lets lookups from different threads create and read entries without
     * corrupting the map.
     */
    private static final Map<java.util.UUID, PlayerStageData> PLAYER_DATA = new ConcurrentHashMap<>();
    /**
     * Memoizes only item checks, keyed by player UUID plus an item key; any code that changes a
     * player's stages or the snapshot must invalidate it, or stale allow/block answers are
     * returned.
     */
    private static final StageCache CACHE = new StageCache();
    /**
     * Replaced as a whole by reloadStages, so readers see either the old or the new snapshot,
     * never a half-built one; it starts empty, so every check passes before the first successful
     * load.
     */
    private static volatile RestrictionSnapshot currentSnapshot = RestrictionSnapshot.empty();

    public static StageDefinition getStage(String name) {
        // Returns null for a name the current snapshot does not define.
        return currentSnapshot.stagesByName().get(name);
    }
    
    public static Set<String> getAllStages() {
        // Returns a fresh alphabetically sorted copy, so callers may change it without touching
        // the snapshot.
        return new TreeSet<>(currentSnapshot.stagesByName().keySet());
    }
    
    public static Collection<StageDefinition> getAllStageDefinitions() {
        // Hands back the snapshot's ordered list itself rather than a copy, the same object
        // getOrderedStageDefinitions returns.
        return currentSnapshot.orderedStages();
    }

    public static List<StageDefinition> getOrderedStageDefinitions() {
        return currentSnapshot.orderedStages();
    }

    public static Set<StageDefinition> getPreviousStages(String name) {
        return currentSnapshot.stageGraph().previousStages(name);
    }

    public static PlayerStageData getPlayerData(Player player) {
        // Creates an empty PlayerStageData on first lookup, keyed by the UUID m_20148_ returns, so
        // every check for an unseen player works on empty data instead of null.
        return PLAYER_DATA.computeIfAbsent(player.m_20148_(), PlayerStageData::new);
    }
    
    public static void clearPlayerData(java.util.UUID playerUUID) {
        // Both the stage data and the cached item results are dropped, so the next lookup for this
        // UUID starts from new empty data with no stale cache hits.
        PLAYER_DATA.remove(playerUUID);
        CACHE.invalidatePlayer(playerUUID);
    }
    
    public static void clearAllPlayerData() {
        PLAYER_DATA.clear();
        CACHE.invalidateAll();
    }

    public static Set<String> getPlayerStages(Player player) {
        return getPlayerData(player).getUnlockedStages();
    }

    public static boolean hasStage(Player player, String stageName) {
        return getPlayerData(player).hasStage(stageName);
    }

    /**
     * Grants the configured starting stage only to a player who has no stages and is not marked as
     * already having received it; null players are ignored.
     */
    public static void ensureDefaultStartingStage(Player player) {
        if (player == null) return;

        PlayerStageData data = getPlayerData(player);
        Set<String> unlocked = data.getUnlockedStages();

        if (!unlocked.isEmpty() || data.hasStartingStageBeenGranted()) return;

        String configuredStartingStage = ConfigManager.DEFAULT_STARTING_STAGE.get();

        // A null, blank or unknown configured name grants nothing, so naming a stage the snapshot
        // lacks leaves new players with no stages.
        if (configuredStartingStage == null
                || configuredStartingStage.isBlank()
                || !currentSnapshot.stagesByName().containsKey(configuredStartingStage)) {
            return;
        }

        // Only a real change invalidates the cache; no stage sync or unlock packet is sent from
        // here, unlike grantStage.
        if (data.addStage(configuredStartingStage)) {
            CACHE.invalidatePlayer(player.m_20148_());
        }
    }

    /**
     * Returns true only when addStage reports the stage as newly added, and a duplicate grant does
     * nothing and returns false. The cache is invalidated before the client sync so later item
     * checks see the new stage. The unlock packet is sent only to server players, only for stages
     * the snapshot defines, and only when markStageNotified returns true. A missing icon or color
     * is sent as an empty string.
     */
    public static boolean grantStage(Player player, String stageName) {
        PlayerStageData data = getPlayerData(player);
        if (data.addStage(stageName)) {
            CACHE.invalidatePlayer(player.m_20148_());
            if (player instanceof ServerPlayer sp) {
                NetworkHandler.syncPlayerStages(sp);
                StageDefinition def = getStage(stageName);
                if (def != null && data.markStageNotified(stageName)) {
                    String title = def.getTranslatableDisplayName().getString();
                    String subtitle = def.getTranslatableDescription().getString();
                    String icon = def.getIcon() != null ? def.getIcon().toString() : "";
                    String color = def.getColor() != null ? def.getColor() : "";
                    NetworkHandler.sendToPlayer(
                        new StageUnlockedPacket(title, subtitle, icon, color, 5000), sp);
                }
            }
            return true;
        }
        return false;
    }

    public static void removeStage(Player player, String stageName) {
        PlayerStageData data = getPlayerData(player);
        // Nothing is invalidated or synced when the player did not have the stage.
        if (data.removeStage(stageName)) {
            CACHE.invalidatePlayer(player.m_20148_());
            if (player instanceof ServerPlayer sp) NetworkHandler.syncPlayerStages(sp);
        }
    }

    // ===== ITEM CHECK WITH CACHE =====
    
    public static boolean isItemBlocked(Player player, ItemStack stack) {
        // Empty stacks and snapshots with no item restrictions return early and never touch the
        // cache.
        if (player == null || stack == null || stack.m_41619_()) return false;
        if (currentSnapshot.indexes().itemRestrictedStages().isEmpty()) return false;
        
        java.util.UUID playerUUID = player.m_20148_();
        // The key is produced by StageCache, so which stacks share a cached answer depends on that
        // key and not on this method.
        String itemKey = CACHE.getItemKey(playerUUID, stack);
        
        // Try cache first
        Boolean cached = CACHE.getItemResult(playerUUID, itemKey);
        // A cached false is as valid as a cached true, which is why the result is a Boolean
        // checked against null.
        if (cached != null) {
            return cached;
        }
        
        // Cache miss - compute result
        boolean blocked = checkItemBlocked(player, stack);
        
        // Store in cache
        CACHE.cacheItemResult(playerUUID, itemKey, blocked);
        
        return blocked;
    }
    
    /**
     * The context is fetched lazily, only once some definition actually blocks the stack, so items
     * no stage mentions cost no player lookup. The first blocking definition the player does not
     * satisfy decides the result, and definitions are tried in the index's order.
     */
    private static boolean checkItemBlocked(Player player, ItemStack stack) {
        PlayerStageContext context = null;
        for (StageDefinition def : currentSnapshot.indexes().itemRestrictedStages()) {
            if (def.isItemBlocked(stack)) {
                if (context == null) {
                    context = createStageContext(player);
                }
                if (!playerHasStageOrHigher(context, def)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Looks up the required stage by name; a name the snapshot does not define counts as satisfied
     * rather than blocking.
     */
    private static boolean playerHasStageOrHigher(Player player, String stageName) {
        StageDefinition target = getStage(stageName);
        if (target == null) return true;

        return playerHasStageOrHigher(createStageContext(player), target);
    }

    /**
     * Null arguments and snapshots without enchantment restrictions allow everything. Otherwise
     * the registry id and level are handed to each definition, and any unsatisfied blocking stage
     * denies. Unlike item checks, the result is not cached.
     */
    public static boolean isEnchantmentAllowed(Player player, Enchantment enchantment, int level) {
        if (player == null || enchantment == null) return true;
        if (currentSnapshot.indexes().enchantmentRestrictedStages().isEmpty()) return true;
        
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
        PlayerStageContext context = createStageContext(player);
        
        for (StageDefinition def : currentSnapshot.indexes().enchantmentRestrictedStages()) {
            if (def.isEnchantmentBlocked(id, level)) {
                if (!playerHasStageOrHigher(context, def)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the same list as checkItemBlocked but without the cache, and returns a message for the
     * first stage the player lacks. The message is the stage's display name with a translatable
     * requires_stage component appended. Null means the stack is not blocked.
     */
    public static net.minecraft.network.chat.Component getRequiredStage(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) {
            return null;
        }
        if (currentSnapshot.indexes().itemRestrictedStages().isEmpty()) {
            return null;
        }

        PlayerStageContext context = createStageContext(player);
        for (StageDefinition def : currentSnapshot.indexes().itemRestrictedStages()) {
            if (!def.isItemBlocked(stack)) continue;
            if (!playerHasStageOrHigher(context, def)) {
                // The display name is copied through m_6881_ before appending, so the definition's
                // own component is not changed by m_7220_.
                return def.getTranslatableDisplayName().m_6881_().m_7220_(
                    net.minecraft.network.chat.Component.m_237110_("otherstages.item_blocked.requires_stage", "")
                );
            }
        }
        return null;
    }

    public static boolean canUseItem(Player player, ItemStack stack) {
        return !isItemBlocked(player, stack);
    }
    
    public static boolean isMenuBlocked(Player player, AbstractContainerMenu menu) {
        if (player == null || menu == null) return false;
        // The type id may be null, and the check then relies on the class name alone.
        ResourceLocation menuTypeId = getMenuTypeId(menu);
        return isMenuBlocked(player, menu.getClass().getName(), menuTypeId);
    }

    public static ResourceLocation getMenuTypeId(AbstractContainerMenu menu) {
        if (menu == null) return null;
        try {
            // Some menus throw UnsupportedOperationException from m_6772_ instead of returning a
            // type; the catch turns that into a null id so the class-name check still runs.
            MenuType<?> menuType = menu.m_6772_();
            return menuType != null ? ForgeRegistries.MENU_TYPES.getKey(menuType) : null;
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    public static boolean isMenuBlocked(Player player, String menuClassName, ResourceLocation menuTypeId) {
        // A missing class name allows the menu even when a type id is known, because each
        // definition is asked with the class name.
        if (player == null || menuClassName == null || menuClassName.isBlank()) return false;

        PlayerStageContext context = createStageContext(player);
        // No empty-list shortcut here; with no menu restrictions the loop simply finds nothing,
        // after the context has already been fetched.
        for (StageDefinition def : currentSnapshot.indexes().menuRestrictedStages()) {
            if (def.isMenuBlocked(menuClassName, menuTypeId)) {
                if (!playerHasStageOrHigher(context, def)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static net.minecraft.network.chat.Component getRequiredStageForMenu(Player player, AbstractContainerMenu menu) {
        if (player == null || menu == null) return null;
        ResourceLocation menuTypeId = getMenuTypeId(menu);
        return getRequiredStageForMenu(player, menu.getClass().getName(), menuTypeId);
    }

    public static net.minecraft.network.chat.Component getRequiredStageForMenu(Player player, String menuClassName, ResourceLocation menuTypeId) {
        if (player == null || menuClassName == null || menuClassName.isBlank()) return null;

        PlayerStageContext context = createStageContext(player);
        for (StageDefinition def : currentSnapshot.indexes().menuRestrictedStages()) {
            if (def.isMenuBlocked(menuClassName, menuTypeId)) {
                if (!playerHasStageOrHigher(context, def)) {
                    return def.getTranslatableDisplayName().m_6881_();
                }
            }
        }
        return null;
    }
    
    /**
     * The block entity may be null and is passed through unchanged; each definition decides
     * whether it needs it.
     */
    public static boolean isBlockInteractionBlocked(Player player, BlockState state, BlockEntity be) {
        if (player == null || state == null) return false;
        
        PlayerStageContext context = createStageContext(player);
        for (StageDefinition def : currentSnapshot.indexes().blockInteractionRestrictedStages()) {
            if (def.isBlockInteractionBlocked(state, be)) {
                if (!playerHasStageOrHigher(context, def)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static net.minecraft.network.chat.Component getRequiredStageForBlockInteraction(Player player, BlockState state, BlockEntity be) {
        if (player == null || state == null) return null;
        
        PlayerStageContext context = createStageContext(player);
        for (StageDefinition def : currentSnapshot.indexes().blockInteractionRestrictedStages()) {
            if (def.isBlockInteractionBlocked(state, be)) {
                if (!playerHasStageOrHigher(context, def)) {
                    return def.getTranslatableDisplayName().m_6881_();
                }
            }
        }
        return null;
    }

    /**
     * Mining, attacking and wearing all reuse the item rule and therefore its cache; a per-use
     * restriction would need its own check here.
     */
    public static boolean canMineWith(Player player, ItemStack tool) {
        return canUseItem(player, tool);
    }

    public static boolean canAttackWith(Player player, ItemStack weapon) {
        return canUseItem(player, weapon);
    }

    public static boolean canWearArmor(Player player, ItemStack armor) {
        return canUseItem(player, armor);
    }

    public static ItemStack filterBlockedEnchantments(Player player, ItemStack stack) {
        // Only enchanted books are filtered and any other stack is returned as is. String.valueOf
        // turns a missing registry key into "null", which never matches.
        if (!"minecraft:enchanted_book".equals(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())))) return stack;
        return com.briletra.otherstages.util.EnchantmentFilter.filterEnchantedBook(player, stack);
    }
    
    // ===== MOB CHECK =====
    
    public static boolean canMobSpawn(Player nearestPlayer, ResourceLocation mobType) {
        // Without a nearby player a spawn is always allowed. The blockedMobs set is a quick test
        // that skips the context lookup for mobs no stage mentions.
        if (nearestPlayer == null) return true;
        if (!currentSnapshot.indexes().blockedMobs().contains(mobType)) return true;

        return canMobSpawn(createStageContext(nearestPlayer), mobType);
    }

    public static boolean canMobSpawn(PlayerStageContext context, ResourceLocation mobType) {
        // This overload has no quick test and scans every mob-restricted definition.
        for (StageDefinition def : currentSnapshot.indexes().mobRestrictedStages()) {
            if (def.isMobBlocked(mobType) && !playerHasStageOrHigher(context, def)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canAccessStructure(Player player, ResourceLocation structureType) {
        // Resolves a registry holder first so tag-based structure rules can match, not just ids
        // and namespaces.
        return canAccessStructure(player, resolveStructureHolder(player, structureType), structureType);
    }

    public static boolean canAccessStructure(PlayerStageContext context, ResourceLocation structureType) {
        // Passes no holder, so definitions receive only the id and cannot test tags through it.
        return canAccessStructure(context, null, structureType);
    }

    public static boolean canAccessStructure(Player player, Holder<Structure> structureHolder, ResourceLocation structureType) {
        // Structures not listed by id, namespace or tag are allowed without fetching the player's
        // context.
        if (!isStructureMonitored(structureHolder, structureType)) return true;

        return canAccessStructure(createStageContext(player), structureHolder, structureType);
    }

    public static boolean canAccessStructure(PlayerStageContext context, Holder<Structure> structureHolder, ResourceLocation structureType) {
        for (StageDefinition def : currentSnapshot.indexes().structureRestrictedStages()) {
            if (def.isStructureBlocked(structureHolder, structureType) && !playerHasStageOrHigher(context, def)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canAccessDimension(Player player, ResourceLocation dimension) {
        // Dimensions have no quick test; every dimension-restricted definition is scanned on each
        // call.
        return canAccessDimension(createStageContext(player), dimension);
    }

    public static boolean canAccessDimension(PlayerStageContext context, ResourceLocation dimension) {
        for (StageDefinition def : currentSnapshot.indexes().dimensionRestrictedStages()) {
            if (def.isDimensionBlocked(dimension) && !playerHasStageOrHigher(context, def)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canAccessBiome(Player player, ResourceLocation biome) {
        // Resolves the biome holder so tag rules apply; a biome id missing from the registry gives
        // a null holder.
        return canAccessBiome(createStageContext(player), resolveBiomeHolder(player, biome), biome);
    }

    public static boolean canAccessBiome(Player player, Holder<Biome> biomeHolder, ResourceLocation biome) {
        return canAccessBiome(createStageContext(player), biomeHolder, biome);
    }

    public static boolean canAccessBiome(PlayerStageContext context, Holder<Biome> biomeHolder, ResourceLocation biome) {
        for (StageDefinition def : currentSnapshot.indexes().biomeRestrictedStages()) {
            if (def.isBiomeBlocked(biomeHolder, biome) && !playerHasStageOrHigher(context, def)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canTradeWithVillager(Player player, Villager villager) {
        // Trading counts as allowed when at least one trade level up to the villager's level is
        // open.
        return hasAnyVillagerTradeAccess(player, villager);
    }

    public static boolean canTradeWithVillager(PlayerStageContext context, ResourceLocation professionId, int villagerLevel) {
        return hasAnyVillagerTradeAccess(context, professionId, villagerLevel);
    }

    public static boolean hasAnyVillagerTradeAccess(Player player, Villager villager) {
        return hasAnyVillagerTradeAccess(
            createStageContext(player),
            getVillagerProfessionId(villager),
            villager.m_7141_().m_35576_()
        );
    }

    public static boolean hasAnyVillagerTradeAccess(PlayerStageContext context, ResourceLocation professionId, int villagerLevel) {
        // Example: a villager at level 3 tests levels 1, 2 and 3 and returns true at the first
        // open one. A level of 0 or below normalizes to 0, the loop never runs, and the result is
        // false. A level above 5 is capped at 5.
        int maxLevel = normalizeVillagerTradeLevel(villagerLevel);
        for (int tradeLevel = MIN_VILLAGER_TRADE_LEVEL; tradeLevel <= maxLevel; tradeLevel++) {
            if (canAccessVillagerTradeLevel(context, professionId, tradeLevel)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasFullVillagerTradeAccess(Player player, Villager villager) {
        return hasFullVillagerTradeAccess(
            createStageContext(player),
            getVillagerProfessionId(villager),
            villager.m_7141_().m_35576_()
        );
    }

    public static boolean hasFullVillagerTradeAccess(PlayerStageContext context, ResourceLocation professionId, int villagerLevel) {
        int maxLevel = normalizeVillagerTradeLevel(villagerLevel);
        // Without this guard the empty loop below would report full access for a villager at level
        // 0.
        if (maxLevel < MIN_VILLAGER_TRADE_LEVEL) {
            return false;
        }

        for (int tradeLevel = MIN_VILLAGER_TRADE_LEVEL; tradeLevel <= maxLevel; tradeLevel++) {
            if (!canAccessVillagerTradeLevel(context, professionId, tradeLevel)) {
                return false;
            }
        }

        return true;
    }

    public static boolean canAccessVillagerTradeLevel(Player player, Villager villager, int tradeLevel) {
        return canAccessVillagerTradeLevel(
            createStageContext(player),
            getVillagerProfessionId(villager),
            tradeLevel
        );
    }

    public static boolean canAccessVillagerTradeLevel(PlayerStageContext context, ResourceLocation professionId, int tradeLevel) {
        // Each definition sees the clamped level, so a level of 9 is checked as 5.
        int normalizedLevel = normalizeVillagerTradeLevel(tradeLevel);
        for (StageDefinition def : currentSnapshot.indexes().villagerTradeRestrictedStages()) {
            if (def.isVillagerTradeBlocked(professionId, normalizedLevel) && !playerHasStageOrHigher(context, def)) {
                return false;
            }
        }
        return true;
    }

    public static int getHighestAccessibleVillagerTradeLevel(Player player, Villager villager) {
        return getHighestAccessibleVillagerTradeLevel(
            createStageContext(player),
            getVillagerProfessionId(villager),
            villager.m_7141_().m_35576_()
        );
    }

    /**
     * Keeps the last open level rather than stopping at the first closed one. Example: with levels
     * 1 and 3 open and level 2 blocked, a level-3 villager gives 3. If no level is open the result
     * stays 0.
     */
    public static int getHighestAccessibleVillagerTradeLevel(PlayerStageContext context, ResourceLocation professionId, int villagerLevel) {
        int highest = 0;
        int maxLevel = normalizeVillagerTradeLevel(villagerLevel);
        for (int tradeLevel = MIN_VILLAGER_TRADE_LEVEL; tradeLevel <= maxLevel; tradeLevel++) {
            if (canAccessVillagerTradeLevel(context, professionId, tradeLevel)) {
                highest = tradeLevel;
            }
        }
        return highest;
    }

    /**
     * A null requirement is satisfied. EXACT needs that very stage. ANCESTOR_CHAIN also accepts
     * any stage reached by following nextStageByStage from it. ORDER_AT_LEAST also accepts a
     * player whose highest unlocked order is at least the stage's order. Example: required order 2
     * and a player whose highest order is 3 gives true. A player with no ordered stages passes
     * only by holding the stage itself.
     */
    private static boolean playerHasStageOrHigher(PlayerStageContext context, StageDefinition required) {
        if (required == null) return true;
        return switch (currentSnapshot.requirementMode()) {
            case EXACT -> context.hasStage(required.getName());
            case ANCESTOR_CHAIN -> playerHasStageInAncestorChain(context, required.getName());
            case ORDER_AT_LEAST -> context.hasStage(required.getName())
                || (context.hasOrderedStages() && context.getMaxOrder() >= required.getOrder());
        };
    }

    /**
     * Follows the next-stage links forward from the required stage and succeeds as soon as the
     * player holds one of them. Example: with links a to b and b to c, requiring a while holding
     * only c returns true on the second step. The visited set ends the walk if the links form a
     * cycle.
     */
    private static boolean playerHasStageInAncestorChain(PlayerStageContext context, String requiredStageName) {
        if (context.hasStage(requiredStageName)) return true;

        Map<String, String> nextStageByStage = currentSnapshot.stageGraph().nextStageByStage();
        Set<String> visited = new HashSet<>();
        String cursor = requiredStageName;
        while (cursor != null && visited.add(cursor)) {
            cursor = nextStageByStage.get(cursor);
            if (cursor != null && context.hasStage(cursor)) return true;
        }

        return false;
    }
    
    public static PlayerStageContext createStageContext(Player player) {
        // Despite the name, this returns the context cached in the player's data; reloadStages
        // refreshes these contexts when a new snapshot is published.
        return getPlayerData(player).getCachedContext();
    }

    public static String getRequiredStageForDimension(Player player, ResourceLocation dimension) {
        PlayerStageContext context = createStageContext(player);
        // Returns the blocking stage's display name as a plain string, or null when the player may
        // enter.
        StageDefinition stage = getBlockingStageForDimension(context, dimension);
        return stage != null ? stage.getTranslatableDisplayName().getString() : null;
    }

    public static String getRequiredStageForBiome(Player player, ResourceLocation biome) {
        return getRequiredStageForBiome(player, resolveBiomeHolder(player, biome), biome);
    }

    public static String getRequiredStageForBiome(Player player, Holder<Biome> biomeHolder, ResourceLocation biome) {
        PlayerStageContext context = createStageContext(player);
        StageDefinition stage = getBlockingStageForBiome(context, biomeHolder, biome);
        return stage != null ? stage.getTranslatableDisplayName().getString() : null;
    }

    public static List<String> getUnlockHintStringsForBiome(Player player, ResourceLocation biome) {
        return getUnlockHintStringsForBiome(player, resolveBiomeHolder(player, biome), biome);
    }

    /**
     * An unblocked biome yields an empty list, because getUnlockHintStrings returns one for a null
     * stage.
     */
    public static List<String> getUnlockHintStringsForBiome(Player player, Holder<Biome> biomeHolder, ResourceLocation biome) {
        return getUnlockHintStrings(
            getBlockingStageForBiome(createStageContext(player), biomeHolder, biome),
            player
        );
    }

    public static List<String> getUnlockHintStringsForDimension(Player player, ResourceLocation dimension) {
        return getUnlockHintStrings(
            getBlockingStageForDimension(createStageContext(player), dimension),
            player
        );
    }
    
    // ===== RECIPE CHECKS =====
    public static boolean isRecipeBlocked(Player player, ResourceLocation recipeId) {
        // Recipe checks have no null or empty-list shortcut; each call fetches the context and
        // scans every recipe-restricted definition.
        PlayerStageContext context = createStageContext(player);
        for (StageDefinition def : currentSnapshot.indexes().recipeRestrictedStages()) {
            if (def.isRecipeBlocked(recipeId) && !playerHasStageOrHigher(context, def)) {
                return true;
            }
        }
        return false;
    }

    public static net.minecraft.network.chat.Component getRequiredStageForRecipe(Player player, ResourceLocation recipeId) {
        PlayerStageContext context = createStageContext(player);
        for (StageDefinition def : currentSnapshot.indexes().recipeRestrictedStages()) {
            if (def.isRecipeBlocked(recipeId) && !playerHasStageOrHigher(context, def)) {
                return def.getTranslatableDisplayName().m_6881_();
            }
        }
        return null;
    }
    
    /**
     * Clears only memoized item results; player stage data and cached contexts are kept.
     */
    public static void clearCache() {
        CACHE.invalidateAll();
    }

    public static boolean hasStructureRestrictions() {
        return !currentSnapshot.indexes().structureRestrictedStages().isEmpty();
    }

    public static boolean hasBiomeRestrictions() {
        return !currentSnapshot.indexes().biomeRestrictedStages().isEmpty();
    }
    
    public static StageCache.CacheStats getCacheStats() {
        return CACHE.getStats();
    }
    
    public static void clearPlayerCache(java.util.UUID playerUUID) {
        CACHE.invalidatePlayer(playerUUID);
    }
    
    /**
     * Compiles the loaded definitions into a snapshot one revision above the current one, always
     * in ORDER_AT_LEAST mode. Diagnostics are logged before the error test so a rejected load
     * still reports its problems. On error the previous snapshot stays live and false is returned.
     */
    public static boolean reloadStages() {
        RestrictionSnapshot previous = currentSnapshot;
        StageDefinitionLoadResult loadResult = ConfigManager.loadAllStages();
        RestrictionSnapshot next = RestrictionCompiler.compile(
            previous.revision() + 1L,
            loadResult,
            RequirementMode.ORDER_AT_LEAST
        );

        logDiagnostics(next);
        if (next.hasErrors()) {
            // Revision 0 with no stages is the empty starting snapshot, so this branch reports
            // that nothing valid has ever loaded.
            if (previous.revision() == 0L && previous.stagesByName().isEmpty()) {
                OtherStagesMod.LOGGER.error("Initial stage load failed; no valid restriction snapshot is available");
            } else {
                OtherStagesMod.LOGGER.error(
                    "Stage reload rejected; keeping restriction snapshot revision {} with {} stages",
                    previous.revision(),
                    previous.stagesByName().size()
                );
            }
            return false;
        }

        // After the swap, player contexts are refreshed and every cached item result is dropped,
        // since both were computed against the old snapshot's definitions.
        currentSnapshot = next;
        PLAYER_DATA.values().forEach(PlayerStageData::refreshCachedContext);
        CACHE.invalidateAll();
        OtherStagesMod.LOGGER.info(
            "Published restriction snapshot revision {} with {} stages",
            next.revision(),
            next.stagesByName().size()
        );
        return true;
    }

    public static long getSnapshotRevision() {
        return currentSnapshot.revision();
    }

    public static RequirementMode getRequirementMode() {
        return currentSnapshot.requirementMode();
    }

    /**
     * Every diagnostic is logged at the level matching its severity, prefixed with its source.
     */
    private static void logDiagnostics(RestrictionSnapshot snapshot) {
        for (LoadDiagnostic diagnostic : snapshot.diagnostics()) {
            switch (diagnostic.severity()) {
                case ERROR -> OtherStagesMod.LOGGER.error("[stages:{}] {}", diagnostic.source(), diagnostic.message());
                case WARNING -> OtherStagesMod.LOGGER.warn("[stages:{}] {}", diagnostic.source(), diagnostic.message());
                case INFO -> OtherStagesMod.LOGGER.info("[stages:{}] {}", diagnostic.source(), diagnostic.message());
            }
        }
    }
    
    /**
     * Returns a copy, so callers cannot change the snapshot's index.
     */
    public static Set<ResourceLocation> getAllBlockedStructures() {
        return new HashSet<>(currentSnapshot.indexes().blockedStructures());
    }
    
    public static Set<ResourceLocation> getAllBlockedBiomes() {
        return new HashSet<>(currentSnapshot.indexes().blockedBiomes());
    }
    
    public static Set<ResourceLocation> getAllBlockedDimensions() {
        return new HashSet<>(currentSnapshot.indexes().blockedDimensions());
    }
    
    public static String getRequiredStageForStructure(Player player, ResourceLocation structureType) {
        return getRequiredStageForStructure(player, resolveStructureHolder(player, structureType), structureType);
    }

    public static String getRequiredStageForStructure(Player player, Holder<Structure> structureHolder, ResourceLocation structureType) {
        PlayerStageContext context = createStageContext(player);
        StageDefinition stage = getBlockingStageForStructure(context, structureHolder, structureType);
        return stage != null ? stage.getTranslatableDisplayName().getString() : null;
    }

    public static List<String> getUnlockHintStringsForStructure(Player player, ResourceLocation structureType) {
        return getUnlockHintStringsForStructure(player, resolveStructureHolder(player, structureType), structureType);
    }

    public static List<String> getUnlockHintStringsForStructure(Player player, Holder<Structure> structureHolder, ResourceLocation structureType) {
        return getUnlockHintStrings(
            getBlockingStageForStructure(createStageContext(player), structureHolder, structureType),
            player
        );
    }

    /**
     * Tests levels from 1 up to the villager's clamped level and, within each level, the
     * definitions in index order. It returns the first stage the player lacks, so the message
     * names the lowest blocked level. Null means no level is blocked.
     */
    public static String getRequiredStageForVillagerTrade(Player player, Villager villager) {
        PlayerStageContext context = createStageContext(player);
        ResourceLocation professionId = getVillagerProfessionId(villager);
        int villagerLevel = normalizeVillagerTradeLevel(villager.m_7141_().m_35576_());

        for (int tradeLevel = MIN_VILLAGER_TRADE_LEVEL; tradeLevel <= villagerLevel; tradeLevel++) {
            for (StageDefinition def : currentSnapshot.indexes().villagerTradeRestrictedStages()) {
                if (def.isVillagerTradeBlocked(professionId, tradeLevel)
                    && !playerHasStageOrHigher(context, def)) {
                    return def.getTranslatableDisplayName().getString();
                }
            }
        }

        return null;
    }

    public static ResourceLocation getVillagerProfessionId(Villager villager) {
        // An unregistered profession is reported as minecraft:none, so it can still match rules
        // written for that id.
        ResourceLocation id = ForgeRegistries.VILLAGER_PROFESSIONS.getKey(villager.m_7141_().m_35571_());
        return id != null ? id : ResourceLocation.fromNamespaceAndPath("minecraft", "none");
    }

    private static int normalizeVillagerTradeLevel(int villagerLevel) {
        // Clamps into 0..5. Example: -2 gives 0, 3 gives 3, and 9 gives 5.
        return Math.max(MIN_VILLAGER_TRADE_LEVEL - 1, Math.min(MAX_VILLAGER_TRADE_LEVEL, villagerLevel));
    }

    /**
     * Returns the first blocking definition the player does not satisfy, in index order, so
     * callers can build both names and hints from it.
     */
    private static StageDefinition getBlockingStageForDimension(PlayerStageContext context, ResourceLocation dimension) {
        for (StageDefinition def : currentSnapshot.indexes().dimensionRestrictedStages()) {
            if (def.isDimensionBlocked(dimension) && !playerHasStageOrHigher(context, def)) {
                return def;
            }
        }
        return null;
    }

    private static StageDefinition getBlockingStageForBiome(PlayerStageContext context, Holder<Biome> biomeHolder, ResourceLocation biome) {
        for (StageDefinition def : currentSnapshot.indexes().biomeRestrictedStages()) {
            if (def.isBiomeBlocked(biomeHolder, biome) && !playerHasStageOrHigher(context, def)) {
                return def;
            }
        }
        return null;
    }

    private static StageDefinition getBlockingStageForStructure(PlayerStageContext context, Holder<Structure> structureHolder, ResourceLocation structureType) {
        for (StageDefinition def : currentSnapshot.indexes().structureRestrictedStages()) {
            if (def.isStructureBlocked(structureHolder, structureType) && !playerHasStageOrHigher(context, def)) {
                return def;
            }
        }
        return null;
    }

    public static boolean isStructureMonitored(ResourceLocation structureType) {
        if (structureType == null) return false;
        RestrictionIndexes indexes = currentSnapshot.indexes();
        // The namespace is lowercased with Locale.ROOT so locale-specific case rules cannot change
        // which namespace is looked up.
        return indexes.blockedStructures().contains(structureType)
            || indexes.blockedStructureNamespaces().contains(structureType.m_135827_().toLowerCase(java.util.Locale.ROOT));
    }

    public static boolean isStructureMonitored(Holder<Structure> structureHolder, ResourceLocation structureType) {
        if (isStructureMonitored(structureType)) return true;
        Set<TagKey<Structure>> structureTags = currentSnapshot.indexes().blockedStructureTags();
        // Tag rules can only match through a holder; with a null holder, only id and namespace
        // rules count.
        if (structureHolder == null || structureTags.isEmpty()) return false;

        for (TagKey<Structure> tag : structureTags) {
            if (structureHolder.m_203656_(tag)) return true;
        }

        return false;
    }

    /**
     * The same id-or-lowercased-namespace test as for structures, against the biome indexes.
     */
    public static boolean isBiomeMonitored(ResourceLocation biome) {
        if (biome == null) return false;
        RestrictionIndexes indexes = currentSnapshot.indexes();
        return indexes.blockedBiomes().contains(biome)
            || indexes.blockedBiomeNamespaces().contains(biome.m_135827_().toLowerCase(java.util.Locale.ROOT));
    }

    public static boolean isBiomeMonitored(Holder<Biome> biomeHolder, ResourceLocation biome) {
        if (isBiomeMonitored(biome)) return true;
        Set<TagKey<Biome>> biomeTags = currentSnapshot.indexes().blockedBiomeTags();
        // With a null holder or no biome tag rules, only the id and namespace tests above can
        // report the biome as monitored.
        if (biomeHolder == null || biomeTags.isEmpty()) return false;

        for (TagKey<Biome> tag : biomeTags) {
            if (biomeHolder.m_203656_(tag)) return true;
        }

        return false;
    }

    /**
     * Looks the id up in the structure registry of the player's level and returns null for a null
     * player, a null id or an id with no entry.
     */
    private static Holder<Structure> resolveStructureHolder(Player player, ResourceLocation structureType) {
        if (player == null || structureType == null) return null;

        ResourceKey<Structure> structureKey = ResourceKey.m_135785_(Registries.f_256944_, structureType);
        return player.m_9236_().m_9598_()
            .m_175515_(Registries.f_256944_)
            .m_203636_(structureKey)
            .orElse(null);
    }

    /**
     * Same lookup as for structures, against the biome registry; an unknown biome id gives null
     * and disables tag matching.
     */
    private static Holder<Biome> resolveBiomeHolder(Player player, ResourceLocation biomeType) {
        if (player == null || biomeType == null) return null;

        ResourceKey<Biome> biomeKey = ResourceKey.m_135785_(Registries.f_256952_, biomeType);
        return player.m_9236_().m_9598_()
            .m_175515_(Registries.f_256952_)
            .m_203636_(biomeKey)
            .orElse(null);
    }

    /**
     * Lines are stripped of trailing whitespace and lines left empty are dropped; toList makes the
     * result unmodifiable.
     */
    private static List<String> getUnlockHintStrings(StageDefinition stage, Player player) {
        if (stage == null) return List.of();

        return stage.getUnlockHintLines(player).stream()
            .map(StageManager::stripTrailingWhitespace)
            .filter(line -> !line.isEmpty())
            .toList();
    }

    /**
     * Removes only trailing whitespace so leading indentation in hints is kept. Example: "  Defeat
     * boss  " becomes "  Defeat boss", and null becomes an empty string that the caller then
     * drops.
     */
    private static String stripTrailingWhitespace(String line) {
        if (line == null || line.isEmpty()) return "";

        int end = line.length();
        while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) {
            end--;
        }

        return line.substring(0, end);
    }

}

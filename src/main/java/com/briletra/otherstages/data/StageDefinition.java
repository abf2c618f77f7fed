/*
 * Holds one stage's restriction rules and answers whether an item, enchantment, mob, structure,
 * dimension, biome, recipe, menu, block interaction or villager trade is blocked by it. A loader
 * fills it through the set and add mutators, then calls freeze, which replaces all 22 rule sets
 * with immutable copies; after that every mutator throws. The checks combine exact registry ids,
 * lowercase namespaces, lowercase class names or package prefixes, and registry tags resolved at
 * check time. String entries are lowercased on insertion so they can be compared with lowercased
 * runtime names. Equality and hashing use only the stage name.
 */
package com.briletra.otherstages.data;

import com.briletra.otherstages.progression.ProgressionCondition;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * Represente une definition de stage.
 */
public class StageDefinition {

    /**
     * Stage identity: equals and hashCode use only this field, and it is the fallback display text
     * when displayName is null.
     */
    private String name;
    private String displayName;
    private String description;
    /**
     * Kept as a plain string such as the default "#FFFFFF"; nothing here parses or validates it.
     */
    private String color;
    private ResourceLocation icon;
    private int order;

    /**
     * Each entry decides its own match through BlockedItem.matches, which receives both the item
     * id and the full stack.
     */
    private Set<BlockedItem> blockedItems = new HashSet<>();
    /**
     * Stored lowercased by addBlockedNamespace, and isItemBlocked lowercases the item's namespace
     * before the lookup.
     */
    private Set<String> blockedNamespaces = new HashSet<>();
    /**
     * Item tag ids kept as locations; each check builds a TagKey and asks the Forge tag manager
     * again.
     */
    private Set<ResourceLocation> blockedTags = new HashSet<>();
    private Set<BlockedEnchantment> blockedEnchantments = new HashSet<>();
    private Set<ResourceLocation> blockedMobs = new HashSet<>();
    private Set<ResourceLocation> blockedStructures = new HashSet<>();
    private Set<String> blockedStructureNamespaces = new HashSet<>();
    private Set<ResourceLocation> blockedStructureTags = new HashSet<>();
    private Set<ResourceLocation> blockedDimensions = new HashSet<>();
    private Set<ResourceLocation> blockedBiomes = new HashSet<>();
    private Set<String> blockedBiomeNamespaces = new HashSet<>();
    private Set<ResourceLocation> blockedBiomeTags = new HashSet<>();
    private Set<ResourceLocation> blockedLoot = new HashSet<>();
    private Set<ResourceLocation> blockedRecipes = new HashSet<>();
    /**
     * Fully qualified menu class names, lowercased, compared by exact equality with the runtime
     * class name.
     */
    private Set<String> blockedMenuClasses = new HashSet<>();
    /**
     * Lowercased prefixes compared with startsWith, so a prefix without a trailing dot also
     * catches sibling packages: "com.ex" matches "com.example.menu.Foo".
     */
    private Set<String> blockedMenuPackages = new HashSet<>();
    private Set<ResourceLocation> blockedMenuTypes = new HashSet<>();
    private Set<ResourceLocation> blockedBlockIds = new HashSet<>();
    private Set<String> blockedBlockClasses = new HashSet<>();
    /**
     * Exact lowercased block entity class names; the package set below is matched by prefix in the
     * same way as blockedMenuPackages.
     */
    private Set<String> blockedBlockEntityClasses = new HashSet<>();
    private Set<String> blockedBlockEntityPackages = new HashSet<>();
    private Set<BlockedVillagerTrade> blockedVillagerTrades = new HashSet<>();

    /**
     * May stay null, in which case getUnlockHintLines returns an empty list.
     */
    private ProgressionCondition unlockCondition;
    /**
     * Kept as a raw stage name; this class never resolves or checks it.
     */
    private String nextStage;

    /**
     * Set once by freeze and never cleared, so a definition cannot become mutable again.
     */
    private boolean frozen;

    /**
     * displayName starts equal to name, color starts white and order 0; description, icon,
     * unlockCondition and nextStage start null.
     */
    public StageDefinition(String name) {
        this.name = name;
        this.displayName = name;
        this.color = "#FFFFFF";
        this.order = 0;
    }

    /**
     * Verifie si un ItemStack est bloque (via items directs, namespaces ou tags).
     */
    public boolean isItemBlocked(ItemStack stack) {
        // Null and empty stacks are never blocked, and neither is an item that has no registry
        // key.
        if (stack == null || stack.isEmpty()) return false;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.getItem());
        if (itemId == null) return false;

        // Explicit entries are checked first, then the namespace, then tags; the first match
        // returns true, and tag lookups only run when nothing cheaper matched.
        for (BlockedItem blocked : blockedItems) {
            if (blocked.matches(itemId, stack)) return true;
        }
        if (blockedNamespaces.contains(itemId.getNamespace().toLowerCase(Locale.ROOT))) return true;
        for (ResourceLocation tag : blockedTags) {
            if (isItemInTag(stack, tag)) return true;
        }
        return false;
    }

    /**
     * Returns whether the stack's item belongs to the item tag at tagLocation. Any exception
     * during the lookup counts as "not in the tag", so a bad tag entry never blocks anything and
     * never propagates to the caller.
     */
    private boolean isItemInTag(ItemStack stack, ResourceLocation tagLocation) {
        try {
            IForgeRegistry<Item> itemRegistry = ForgeRegistries.ITEMS;
            ITagManager<Item> tagManager = itemRegistry.tags();
            TagKey<Item> tagKey = TagKey.create(itemRegistry.getRegistryKey(), tagLocation);
            ITag<Item> tag = tagManager.getTag(tagKey);
            return tag.contains(stack.getItem());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null id is never blocked; otherwise each BlockedEnchantment entry decides whether the
     * given level matches it.
     */
    public boolean isEnchantmentBlocked(ResourceLocation enchantmentId, int level) {
        if (enchantmentId == null) return false;
        for (BlockedEnchantment blocked : blockedEnchantments) {
            if (blocked.matches(enchantmentId, level)) return true;
        }
        return false;
    }

    public boolean isMobBlocked(ResourceLocation mobType) { return blockedMobs.contains(mobType); }

    /**
     * Matches an exact structure id or its lowercased namespace; a null id is never blocked.
     */
    public boolean isStructureBlocked(ResourceLocation structureType) {
        if (structureType == null) return false;
        if (blockedStructures.contains(structureType)) return true;
        return blockedStructureNamespaces.contains(structureType.getNamespace().toLowerCase(Locale.ROOT));
    }

    /**
     * Runs the id and namespace check first, then tests each configured structure tag through
     * Holder.is. A null holder or an empty tag set skips the tag loop, so with only an id the
     * result matches the one-argument overload.
     */
    public boolean isStructureBlocked(Holder<Structure> structureHolder, ResourceLocation structureType) {
        if (isStructureBlocked(structureType)) return true;
        if (structureHolder == null || blockedStructureTags.isEmpty()) return false;

        for (ResourceLocation tagLocation : blockedStructureTags) {
            if (structureHolder.is(TagKey.create(Registries.STRUCTURE, tagLocation))) {
                return true;
            }
        }
        return false;
    }

    public boolean isDimensionBlocked(ResourceLocation dimension) { return blockedDimensions.contains(dimension); }

    /**
     * Same exact-id and lowercased-namespace rule as isStructureBlocked; a null biome is never
     * blocked.
     */
    public boolean isBiomeBlocked(ResourceLocation biome) {
        if (biome == null) return false;
        if (blockedBiomes.contains(biome)) return true;
        return blockedBiomeNamespaces.contains(biome.getNamespace().toLowerCase(Locale.ROOT));
    }

    /**
     * Id and namespace first, then each configured biome tag through Holder.is; a null holder or
     * no biome tags ends the check after the id step.
     */
    public boolean isBiomeBlocked(Holder<Biome> biomeHolder, ResourceLocation biome) {
        if (isBiomeBlocked(biome)) return true;
        if (biomeHolder == null || blockedBiomeTags.isEmpty()) return false;

        for (ResourceLocation tagLocation : blockedBiomeTags) {
            if (biomeHolder.is(TagKey.create(Registries.BIOME, tagLocation))) {
                return true;
            }
        }
        return false;
    }

    public boolean isRecipeBlocked(ResourceLocation recipeId) { return blockedRecipes.contains(recipeId); }

    /**
     * Uses the runtime class's binary name, so nested menu classes appear as "Outer$Inner", and a
     * menu type id when one can be resolved.
     */
    public boolean isMenuBlocked(AbstractContainerMenu menu) {
        if (menu == null) return false;
        ResourceLocation menuTypeId = getMenuTypeId(menu);
        return isMenuBlocked(menu.getClass().getName(), menuTypeId);
    }

    /**
     * Resolves the menu's registered type id, or null when the menu has no type. The catch covers
     * menus whose getType throws UnsupportedOperationException; those can then only match by class
     * name or package.
     */
    private ResourceLocation getMenuTypeId(AbstractContainerMenu menu) {
        try {
            MenuType<?> menuType = menu.getType();
            return menuType != null ? ForgeRegistries.MENU_TYPES.getKey(menuType) : null;
        } catch (UnsupportedOperationException exception) {
            return null;
        }
    }

    /**
     * Order is menu type id, exact class name, then package prefix. A null or blank class name
     * returns false even when the type id alone would match. The class name is lowercased to meet
     * the stored entries: a configured "Com.Foo.MyMenu" is stored as "com.foo.mymenu" and matches
     * a runtime "com.foo.MyMenu".
     */
    public boolean isMenuBlocked(String className, ResourceLocation menuTypeId) {
        if (className == null || className.isBlank()) return false;
        if (menuTypeId != null && blockedMenuTypes.contains(menuTypeId)) return true;
        String normalizedClassName = className.toLowerCase(Locale.ROOT);
        if (blockedMenuClasses.contains(normalizedClassName)) return true;
        for (String packagePrefix : blockedMenuPackages) {
            if (normalizedClassName.startsWith(packagePrefix)) return true;
        }
        return false;
    }

    /**
     * Checks the block's registry id, then its exact lowercased class name. Block classes have no
     * package-prefix rule, unlike block entities. The block entity checks run only when a block
     * entity is given, with an exact class first and then package prefixes.
     */
    public boolean isBlockInteractionBlocked(BlockState state, BlockEntity blockEntity) {
        if (state == null) return false;
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.getBlock());
        if (blockId != null && blockedBlockIds.contains(blockId)) return true;
        String blockClassName = state.getBlock().getClass().getName().toLowerCase(Locale.ROOT);
        if (blockedBlockClasses.contains(blockClassName)) return true;
        if (blockEntity == null) return false;
        String blockEntityClassName = blockEntity.getClass().getName().toLowerCase(Locale.ROOT);
        if (blockedBlockEntityClasses.contains(blockEntityClassName)) return true;
        for (String packagePrefix : blockedBlockEntityPackages) {
            if (blockEntityClassName.startsWith(packagePrefix)) return true;
        }
        return false;
    }

    /**
     * No null check here: professionId is handed to each entry's matches unchanged.
     */
    public boolean isVillagerTradeBlocked(ResourceLocation professionId, int villagerLevel) {
        for (BlockedVillagerTrade blockedTrade : blockedVillagerTrades) {
            if (blockedTrade.matches(professionId, villagerLevel)) return true;
        }
        return false;
    }

    /**
     * A displayName beginning with "otherstages." is treated as a translation key, so
     * "otherstages.stage.iron" becomes a translatable component. Any other non-null value is shown
     * literally, and a null value falls back to the literal stage name.
     */
    public Component getTranslatableDisplayName() {
        if (displayName != null && !displayName.startsWith("otherstages.")) {
            return Component.literal(displayName);
        } else if (displayName != null && displayName.startsWith("otherstages.")) {
            return Component.translatable(displayName);
        }
        return Component.literal(name);
    }

    /**
     * Same translation-key prefix rule as the display name; a null or empty description yields an
     * empty component instead of a literal.
     */
    public Component getTranslatableDescription() {
        if (description != null && !description.isEmpty() && description.startsWith("otherstages.")) {
            return Component.translatable(description);
        } else if (description != null && !description.isEmpty()) {
            return Component.literal(description);
        }
        return Component.empty();
    }

    // --- Getters publics ---

    public String getName() { return name; }
    /**
     * The set getters below return new HashSet copies, so callers can modify the result without
     * touching this definition, frozen or not.
     */
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public String getColor() { return color; }
    public ResourceLocation getIcon() { return icon; }
    public int getOrder() { return order; }
    public Set<ResourceLocation> getBlockedDimensions() { return new HashSet<>(blockedDimensions); }
    public Set<ResourceLocation> getBlockedBiomes() { return new HashSet<>(blockedBiomes); }
    public Set<String> getBlockedBiomeNamespaces() { return new HashSet<>(blockedBiomeNamespaces); }
    public Set<ResourceLocation> getBlockedBiomeTags() { return new HashSet<>(blockedBiomeTags); }
    public Set<ResourceLocation> getBlockedStructures() { return new HashSet<>(blockedStructures); }
    public Set<String> getBlockedStructureNamespaces() { return new HashSet<>(blockedStructureNamespaces); }
    public Set<ResourceLocation> getBlockedStructureTags() { return new HashSet<>(blockedStructureTags); }
    public Set<ResourceLocation> getBlockedMobs() { return new HashSet<>(blockedMobs); }
    public Set<BlockedItem> getBlockedItems() { return new HashSet<>(blockedItems); }
    public Set<String> getBlockedNamespaces() { return new HashSet<>(blockedNamespaces); }
    public Set<ResourceLocation> getBlockedTags() { return new HashSet<>(blockedTags); }
    public Set<BlockedEnchantment> getBlockedEnchantments() { return new HashSet<>(blockedEnchantments); }
    public Set<ResourceLocation> getBlockedLoot() { return new HashSet<>(blockedLoot); }
    public Set<ResourceLocation> getBlockedRecipes() { return new HashSet<>(blockedRecipes); }
    public Set<String> getBlockedMenuClasses() { return new HashSet<>(blockedMenuClasses); }
    public Set<String> getBlockedMenuPackages() { return new HashSet<>(blockedMenuPackages); }
    public Set<ResourceLocation> getBlockedMenuTypes() { return new HashSet<>(blockedMenuTypes); }
    public Set<ResourceLocation> getBlockedBlockIds() { return new HashSet<>(blockedBlockIds); }
    public Set<String> getBlockedBlockClasses() { return new HashSet<>(blockedBlockClasses); }
    public Set<String> getBlockedBlockEntityClasses() { return new HashSet<>(blockedBlockEntityClasses); }
    public Set<String> getBlockedBlockEntityPackages() { return new HashSet<>(blockedBlockEntityPackages); }
    public Set<BlockedVillagerTrade> getBlockedVillagerTrades() { return new HashSet<>(blockedVillagerTrades); }
    /**
     * These has-checks read the live sets directly, reporting whether any of the related id,
     * namespace, tag, class or package rules exist.
     */
    public boolean hasItemRestrictions() { return !blockedItems.isEmpty() || !blockedNamespaces.isEmpty() || !blockedTags.isEmpty(); }
    public boolean hasMenuRestrictions() { return !blockedMenuClasses.isEmpty() || !blockedMenuPackages.isEmpty() || !blockedMenuTypes.isEmpty(); }
    public boolean hasBlockInteractionRestrictions() { return !blockedBlockIds.isEmpty() || !blockedBlockClasses.isEmpty() || !blockedBlockEntityClasses.isEmpty() || !blockedBlockEntityPackages.isEmpty(); }
    public boolean hasStructureRestrictions() { return !blockedStructures.isEmpty() || !blockedStructureNamespaces.isEmpty() || !blockedStructureTags.isEmpty(); }
    public boolean hasBiomeRestrictions() { return !blockedBiomes.isEmpty() || !blockedBiomeNamespaces.isEmpty() || !blockedBiomeTags.isEmpty(); }

    /**
     * Calling it again does nothing. Set.copyOf rejects null elements, so freeze throws
     * NullPointerException if an unguarded adder such as addBlockedItem or addBlockedMob received
     * null.
     */
    public void freeze() {
        if (frozen) return;
        blockedItems = Set.copyOf(blockedItems);
        blockedNamespaces = Set.copyOf(blockedNamespaces);
        blockedTags = Set.copyOf(blockedTags);
        blockedEnchantments = Set.copyOf(blockedEnchantments);
        blockedMobs = Set.copyOf(blockedMobs);
        blockedStructures = Set.copyOf(blockedStructures);
        blockedStructureNamespaces = Set.copyOf(blockedStructureNamespaces);
        blockedStructureTags = Set.copyOf(blockedStructureTags);
        blockedDimensions = Set.copyOf(blockedDimensions);
        blockedBiomes = Set.copyOf(blockedBiomes);
        blockedBiomeNamespaces = Set.copyOf(blockedBiomeNamespaces);
        blockedBiomeTags = Set.copyOf(blockedBiomeTags);
        blockedLoot = Set.copyOf(blockedLoot);
        blockedRecipes = Set.copyOf(blockedRecipes);
        blockedMenuClasses = Set.copyOf(blockedMenuClasses);
        blockedMenuPackages = Set.copyOf(blockedMenuPackages);
        blockedMenuTypes = Set.copyOf(blockedMenuTypes);
        blockedBlockIds = Set.copyOf(blockedBlockIds);
        blockedBlockClasses = Set.copyOf(blockedBlockClasses);
        blockedBlockEntityClasses = Set.copyOf(blockedBlockEntityClasses);
        blockedBlockEntityPackages = Set.copyOf(blockedBlockEntityPackages);
        blockedVillagerTrades = Set.copyOf(blockedVillagerTrades);
        frozen = true;
    }

    /**
     * Called first by every setter and adder, so they throw IllegalStateException once freeze has
     * run.
     */
    private void ensureMutable() {
        if (frozen) throw new IllegalStateException("StageDefinition is immutable after publication");
    }

    // --- Setters / Mutators ---
    public void setDisplayName(String displayName) { ensureMutable(); this.displayName = displayName; }
    public void setDescription(String description) { ensureMutable(); this.description = description; }
    public void setColor(String color) { ensureMutable(); this.color = color; }
    public void setIcon(ResourceLocation icon) { ensureMutable(); this.icon = icon; }
    public void setOrder(int order) { ensureMutable(); this.order = order; }
    /**
     * Adders without a null guard store whatever they are given; the string adders skip null or
     * blank input, and the guarded ResourceLocation adders skip null.
     */
    public void addBlockedLoot(ResourceLocation loot) { ensureMutable(); blockedLoot.add(loot); }
    public void addBlockedItem(BlockedItem item) { ensureMutable(); blockedItems.add(item); }
    /**
     * Lowercased but not trimmed before storing; the structure, biome, menu, block and block
     * entity string adders below both trim and lowercase.
     */
    public void addBlockedNamespace(String namespace) { ensureMutable(); if (namespace != null && !namespace.isBlank()) blockedNamespaces.add(namespace.toLowerCase(Locale.ROOT)); }
    public void addBlockedTag(ResourceLocation tag) { ensureMutable(); blockedTags.add(tag); }
    public void addBlockedEnchantment(BlockedEnchantment enchant) { ensureMutable(); blockedEnchantments.add(enchant); }
    public void addBlockedMob(ResourceLocation mob) { ensureMutable(); blockedMobs.add(mob); }
    public void addBlockedStructure(ResourceLocation structure) { ensureMutable(); blockedStructures.add(structure); }
    public void addBlockedStructureNamespace(String namespace) { ensureMutable(); if (namespace != null && !namespace.isBlank()) blockedStructureNamespaces.add(namespace.trim().toLowerCase(Locale.ROOT)); }
    public void addBlockedStructureTag(ResourceLocation structureTag) { ensureMutable(); if (structureTag != null) blockedStructureTags.add(structureTag); }
    public void addBlockedDimension(ResourceLocation dimension) { ensureMutable(); blockedDimensions.add(dimension); }
    public void addBlockedBiome(ResourceLocation biome) { ensureMutable(); blockedBiomes.add(biome); }
    public void addBlockedBiomeNamespace(String namespace) { ensureMutable(); if (namespace != null && !namespace.isBlank()) blockedBiomeNamespaces.add(namespace.trim().toLowerCase(Locale.ROOT)); }
    public void addBlockedBiomeTag(ResourceLocation biomeTag) { ensureMutable(); if (biomeTag != null) blockedBiomeTags.add(biomeTag); }
    public void addBlockedRecipe(ResourceLocation recipe) { ensureMutable(); blockedRecipes.add(recipe); }
    public void addBlockedMenuClass(String className) { ensureMutable(); if (className != null && !className.isBlank()) blockedMenuClasses.add(className.trim().toLowerCase(Locale.ROOT)); }
    public void addBlockedMenuPackage(String packagePrefix) { ensureMutable(); if (packagePrefix != null && !packagePrefix.isBlank()) blockedMenuPackages.add(packagePrefix.trim().toLowerCase(Locale.ROOT)); }
    public void addBlockedMenuType(ResourceLocation menuType) { ensureMutable(); if (menuType != null) blockedMenuTypes.add(menuType); }
    public void addBlockedBlockId(ResourceLocation blockId) { ensureMutable(); if (blockId != null) blockedBlockIds.add(blockId); }
    public void addBlockedBlockClass(String className) { ensureMutable(); if (className != null && !className.isBlank()) blockedBlockClasses.add(className.trim().toLowerCase(Locale.ROOT)); }
    public void addBlockedBlockEntityClass(String className) { ensureMutable(); if (className != null && !className.isBlank()) blockedBlockEntityClasses.add(className.trim().toLowerCase(Locale.ROOT)); }
    public void addBlockedBlockEntityPackage(String packagePrefix) { ensureMutable(); if (packagePrefix != null && !packagePrefix.isBlank()) blockedBlockEntityPackages.add(packagePrefix.trim().toLowerCase(Locale.ROOT)); }
    public void addBlockedVillagerTrade(BlockedVillagerTrade blockedTrade) { ensureMutable(); blockedVillagerTrades.add(blockedTrade); }
    public ProgressionCondition getUnlockCondition() { return unlockCondition; }
    /**
     * Hint text comes entirely from the unlock condition for the given player.
     */
    public List<String> getUnlockHintLines(Player player) {
        return unlockCondition != null ? unlockCondition.getHintLines(player) : List.of();
    }
    public void setUnlockCondition(ProgressionCondition condition) { ensureMutable(); this.unlockCondition = condition; }
    public String getNextStage() { return nextStage; }
    public void setNextStage(String nextStage) { ensureMutable(); this.nextStage = nextStage; }

    /**
     * Two definitions with the same name are equal even if their rules differ, so in a hash-based
     * collection the second one is treated as a duplicate of the first.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        StageDefinition that = (StageDefinition) obj;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() { return Objects.hash(name); }

    @Override
    public String toString() {
        // Lists only name, displayName and order; the rule sets are left out.
        return "StageDefinition{name='" + name + "', displayName='" + displayName + "', order=" + order + "}";
    }
}

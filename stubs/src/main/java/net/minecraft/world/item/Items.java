// Stand-in for Minecraft's vanilla items (each registers itself in ForgeRegistries.ITEMS).
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item AIR = reg("air", Item::new);
    public static final Item STONE = reg("stone", Item::new);
    public static final Item STONE_BRICKS = reg("stone_bricks", Item::new);
    public static final Item OAK_LOG = reg("oak_log", Item::new);
    public static final Item OAK_PLANKS = reg("oak_planks", Item::new);
    public static final Item STICK = reg("stick", Item::new);
    public static final Item CRAFTING_TABLE = reg("crafting_table", Item::new);
    public static final Item IRON_INGOT = reg("iron_ingot", Item::new);
    public static final Item DIAMOND = reg("diamond", Item::new);
    public static final Item EMERALD = reg("emerald", Item::new);
    public static final Item NETHERITE_INGOT = reg("netherite_ingot", Item::new);
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = reg("netherite_upgrade_smithing_template", Item::new);
    public static final Item DIAMOND_SWORD = reg("diamond_sword", p -> new Item(p.m_41487_(1)));
    public static final Item NETHERITE_SWORD = reg("netherite_sword", p -> new Item(p.m_41487_(1)));
    public static final Item DIAMOND_CHESTPLATE = reg("diamond_chestplate", p -> new ArmorItem(p.m_41487_(1)));
    /**
     * No durability and the default common rarity here, whereas Minecraft's elytra has durability
     * and is uncommon.
     */
    public static final Item ELYTRA = reg("elytra", p -> new ElytraItem(p.m_41487_(1)));
    public static final Item VILLAGER_SPAWN_EGG = reg("villager_spawn_egg", SpawnEggItem::new);
    public static final Item OAK_BOAT = reg("oak_boat", p -> new Item(p.m_41487_(1)));
    public static final Item BOOK = reg("book", Item::new);
    /**
     * Keeps the default common rarity, unlike Minecraft's enchanted book, which is uncommon.
     */
    public static final Item ENCHANTED_BOOK = reg("enchanted_book", p -> new Item(p.m_41487_(1)));
    public static final Item f_42517_ = BOOK;
    public static final Item f_42690_ = ENCHANTED_BOOK;

    private static Item reg(String name, Function<Item.Properties, Item> factory) {
        Item item = factory.apply(new Item.Properties());
        ForgeRegistries.ITEMS.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
        return item;
    }
}

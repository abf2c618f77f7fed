// Stand-in for Forge's registries.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new HashMap<>();
    public static final ForgeRegistry<Item> ITEMS = create(Registries.f_256913_, "net.minecraft.world.item.Items");
    /**
     * Registries created with a null key are not in BY_KEY, so byKey never returns them. A
     * DeferredRegister for their key fills a separate, empty registry instead.
     */
    public static final ForgeRegistry<Block> BLOCKS = create(null, "net.minecraft.world.level.block.Blocks");
    public static final ForgeRegistry<EntityType<?>> ENTITY_TYPES = create(null, "net.minecraft.world.entity.EntityType");
    public static final ForgeRegistry<Enchantment> ENCHANTMENTS = create(null, "net.minecraft.world.item.enchantment.Enchantments");
    public static final ForgeRegistry<MenuType<?>> MENU_TYPES = create(null, "net.minecraft.world.inventory.MenuType");
    public static final ForgeRegistry<VillagerProfession> VILLAGER_PROFESSIONS = create(null, "net.minecraft.world.entity.npc.VillagerProfession");

    private static <V> ForgeRegistry<V> create(ResourceKey<Registry<V>> key, String bootstrap) {
        ForgeRegistry<V> registry = new ForgeRegistry<>(key, bootstrap);
        if (key != null) BY_KEY.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    static synchronized <V> ForgeRegistry<V> byKey(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) BY_KEY.computeIfAbsent(key, k -> new ForgeRegistry<>(null, null));
    }
}

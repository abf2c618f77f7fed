// Stand-in for Minecraft's vanilla enchantments (each registers itself in ForgeRegistries.ENCHANTMENTS).
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Enchantments {
    public static final Enchantment SHARPNESS = reg("sharpness");
    public static final Enchantment MENDING = reg("mending");

    private static Enchantment reg(String name) {
        Enchantment e = new Enchantment();
        ForgeRegistries.ENCHANTMENTS.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), e);
        return e;
    }
}

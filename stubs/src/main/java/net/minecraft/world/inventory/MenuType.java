// Stand-in for Minecraft's menu type (vanilla types register themselves in ForgeRegistries.MENU_TYPES).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = reg("generic_9x3");
    public static final MenuType<AbstractContainerMenu> CRAFTING = reg("crafting");
    public static final MenuType<SmithingMenu> SMITHING = reg("smithing");
    public static final MenuType<StonecutterMenu> STONECUTTER = reg("stonecutter");
    public static final MenuType<MerchantMenu> MERCHANT = reg("merchant");

    private static <T extends AbstractContainerMenu> MenuType<T> reg(String name) {
        // Built with no menu factory, so unlike Minecraft's type it cannot create a menu.
        MenuType<T> type = new MenuType<>();
        ForgeRegistries.MENU_TYPES.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), type);
        return type;
    }

    public String toString() { return String.valueOf(ForgeRegistries.MENU_TYPES.getKey(this)); }
}

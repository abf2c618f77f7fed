/*
 * Declares deferred registers for items and creative tabs in the "otherstages" namespace: the
 * analyzer item, an icon-only item and a tab. The tab shows the analyzer and takes its icon from
 * TAB_ICON. The suppliers are resolved only after register has attached both registers to an event
 * bus.
 */
package com.briletra.otherstages.items;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModItems
{
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "otherstages");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.f_279569_, "otherstages");

    /**
     * Built as a StageAnalyzerItem with stack size 1 passed to m_41487_ and UNCOMMON rarity.
     */
    public static final RegistryObject<Item> STAGE_ANALYZER =
            ITEMS.register("stage_analyzer", () -> new StageAnalyzerItem(
                    new Item.Properties()
                            .m_41487_(1)
                            .m_41497_(Rarity.UNCOMMON)
            ));
    
    public static final RegistryObject<Item> TAB_ICON =
            ITEMS.register("tab_icon", () -> new Item(new Item.Properties()));

    /**
     * The icon and display lambdas call get on the other registry objects, so they need both items
     * to be registered first.
     */
    public static final RegistryObject<CreativeModeTab> OTHER_STAGES_TAB = CREATIVE_MODE_TABS.register("otherstages_tab",
            () -> CreativeModeTab.builder().m_257737_(() -> new ItemStack(TAB_ICON.get()))
                    .m_257941_(Component.m_237115_("creativetab.otherstages"))
                    .m_257501_((parameters, output) -> {
                        output.m_246326_(STAGE_ANALYZER.get());
                    }).m_257652_());
    
    /**
     * Both registers must be attached, or neither the items nor the tab are ever created.
     */
    public static void register(IEventBus bus)
    {
        ITEMS.register(bus);
        CREATIVE_MODE_TABS.register(bus);
    }
}

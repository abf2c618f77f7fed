// Stand-in for Minecraft's creative tab.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    public final Supplier<ItemStack> icon;
    public final Component title;
    /**
     * Kept but never called here, while Minecraft runs it to fill the tab's items.
     */
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder b) {
        icon = b.icon;
        title = b.title;
        generator = b.generator;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private Component title = Component.m_237119_();
        private DisplayItemsGenerator generator;

        public Builder m_257737_(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder m_257941_(Component title) { this.title = title; return this; }
        public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }

    public static class ItemDisplayParameters {
    }

    public interface Output {
        void m_246326_(Item item);
    }

    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }
}

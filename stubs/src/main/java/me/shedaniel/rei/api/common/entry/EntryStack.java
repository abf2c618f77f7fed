// Stand-in for REI's entry stack: a value with its identifier.
package me.shedaniel.rei.api.common.entry;

import net.minecraft.resources.ResourceLocation;

public class EntryStack<T> {
    public final T value;
    private final ResourceLocation identifier;

    public EntryStack(T value, ResourceLocation identifier) {
        this.value = value;
        this.identifier = identifier;
    }

    public ResourceLocation getIdentifier() {
        return identifier;
    }
}

// Stand-in for Forge's registry interface.
package net.minecraftforge.registries;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * Only a few of Forge's registry methods.
 */
public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    ResourceLocation getKey(V value);

    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    ITagManager<V> tags();

    ResourceKey<Registry<V>> getRegistryKey();

    Optional<Holder.Reference<V>> getDelegate(ResourceLocation key);
}

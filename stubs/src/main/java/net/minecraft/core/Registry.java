// Stand-in for Minecraft's registry.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    public final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> holders = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        // A duplicate id keeps its first value in this stub; Minecraft's registry throws on a
        // duplicate key.
        return holders.computeIfAbsent(ResourceKey.m_135785_(key, id), k -> new Holder.Reference<>(k, value));
    }

    public ResourceLocation m_7981_(T value) {
        for (Holder.Reference<T> h : holders.values()) if (h.value() == value) return h.m_203543_().get().m_135782_();
        return null;
    }

    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) { return Optional.ofNullable(holders.get(key)); }

    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        holders.forEach((k, h) -> entries.add(new AbstractMap.SimpleImmutableEntry<>(k, h.value())));
        return entries;
    }
}

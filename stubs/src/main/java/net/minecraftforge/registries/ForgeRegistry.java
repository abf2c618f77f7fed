// Stand-in for Forge's registry: one map from id to value, with settable tags.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private String bootstrap;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final TagManager<V> tags = new TagManager<>();

    ForgeRegistry(ResourceKey<Registry<V>> key, String bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    private void boot() {
        if (bootstrap == null) return;
        String name = bootstrap;
        bootstrap = null;
        try {
            // The named class is initialised once, on the first lookup. If it is missing, the
            // registry keeps only what was registered so far.
            Class.forName(name, true, ForgeRegistry.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
        }
    }

    public void register(ResourceLocation id, V value) {
        values.put(id, value);
        keys.put(value, id);
    }

    public ResourceLocation getKey(V value) { boot(); return keys.get(value); }
    public V getValue(ResourceLocation id) { boot(); return values.get(id); }
    public boolean containsKey(ResourceLocation id) { boot(); return values.containsKey(id); }
    public TagManager<V> tags() { return tags; }
    public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    public Optional<Holder.Reference<V>> getDelegate(ResourceLocation id) {
        V value = getValue(id);
        // A registry without a key gives holders with a null resource key; Forge registries always
        // have one.
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key == null ? null : ResourceKey.m_135785_(key, id), value));
    }

    public static class TagManager<V> implements ITagManager<V> {
        private final Map<TagKey<V>, Tag<V>> tags = new HashMap<>();

        public Tag<V> getTag(TagKey<V> key) { return tags.computeIfAbsent(key, k -> new Tag<>()); }
    }

    public static class Tag<V> implements ITag<V> {
        final Set<V> values = new LinkedHashSet<>();

        public boolean contains(V value) { return values.contains(value); }
        public Iterator<V> iterator() { return values.iterator(); }
    }
}

// Stand-in for Minecraft's registry access: one map-based registry per registry key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> Registry<T> m_175515_(ResourceKey<? extends Registry<T>> key) {
        // An unknown key gets a new empty registry, whereas Minecraft throws.
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry<>(key));
    }
}

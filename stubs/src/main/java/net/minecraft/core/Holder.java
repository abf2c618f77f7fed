// Stand-in for Minecraft's registry holder.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> m_203543_();
    boolean is(TagKey<T> tag);

    default T get() { return value(); }
    default boolean m_203656_(TagKey<T> tag) { return is(tag); }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        public final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public Reference(T value) { this(null, value); }

        public T value() { return value; }
        public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    }
}

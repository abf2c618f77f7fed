// Stand-in for Forge's registry tag.
package net.minecraftforge.registries.tags;

public interface ITag<V> extends Iterable<V> {
    boolean contains(V value);
}

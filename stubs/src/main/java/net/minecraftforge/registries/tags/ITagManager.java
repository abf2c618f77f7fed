// Stand-in for Forge's registry tag manager.
package net.minecraftforge.registries.tags;

public interface ITagManager<V> {
}

// Stand-in for Forge's registry interface.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> {
}

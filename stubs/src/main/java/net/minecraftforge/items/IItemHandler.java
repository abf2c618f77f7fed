// Stand-in for Forge's item handler capability.
package net.minecraftforge.items;

public interface IItemHandler {
}

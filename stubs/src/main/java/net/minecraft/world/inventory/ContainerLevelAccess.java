// Stand-in for Minecraft's container level access.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {
}

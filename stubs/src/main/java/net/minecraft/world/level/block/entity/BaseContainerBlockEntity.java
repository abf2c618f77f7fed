// Stand-in for Minecraft's container block entity.
package net.minecraft.world.level.block.entity;

public class BaseContainerBlockEntity extends BlockEntity implements net.minecraft.world.Container {
}

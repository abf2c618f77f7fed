// Stand-in for Minecraft's loot context.
package net.minecraft.world.level.storage.loot;

public class LootContext {
}

// Stand-in for Minecraft's vanilla blocks (each registers itself in ForgeRegistries.BLOCKS).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    public static final Block AIR = reg("air", Items.AIR);
    public static final Block STONE = reg("stone", Items.STONE);
    public static final Block CRAFTING_TABLE = reg("crafting_table", Items.CRAFTING_TABLE);

    private static Block reg(String name, Item item) {
        Block block = new Block(item);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}

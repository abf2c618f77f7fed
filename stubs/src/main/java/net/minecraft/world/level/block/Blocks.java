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
    public static final Block LAVA = reg("lava", new LiquidBlock(Items.AIR));

    private static Block reg(String name, Item item) {
        return reg(name, new Block(item));
    }

    private static Block reg(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}

// Stand-in for Minecraft's fluid block: it holds a fluid and has no collision.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;

public class LiquidBlock extends Block {
    /**
     * Minecraft's takes a fluid, not an item.
     */
    public LiquidBlock(Item item) { super(item); }
}

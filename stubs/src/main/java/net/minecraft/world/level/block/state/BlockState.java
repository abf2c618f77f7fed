// Stand-in for Minecraft's block state: a block and its property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    public static final BlockState AIR = new BlockState(Blocks.AIR);
    private final Block block;
    /**
     * Mutable in this stub, unlike the fixed property values of Minecraft's block states.
     */
    public final Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();

    public BlockState(Block block) { this.block = block; }

    public Block m_60734_() { return block; }
    public Block getBlock() { return block; }
    public Collection<Property<?>> m_61147_() { return values.keySet(); }
    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }
}

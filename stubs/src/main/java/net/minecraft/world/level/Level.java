// Stand-in for Minecraft's level: plain state the host sets (blocks, block entities, biome regions, entities).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    public long gameTime;
    public final List<Entity> entities = new ArrayList<>();
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    public Holder<Biome> defaultBiome;
    private final List<Map.Entry<AABB, Holder<Biome>>> biomeRegions = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random = new RandomSource();
    private final RecipeManager recipeManager = new RecipeManager();

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.defaultBiome = m_9598_().m_175515_(Registries.f_256952_).register(new ResourceLocation("minecraft", "plains"), new Biome());
    }

    private static ResourceKey<Level> key(String path) { return ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("minecraft", path)); }

    public boolean m_5776_() { return f_46443_; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public long m_46467_() { return gameTime; }
    public GameRules m_46469_() { return gameRules; }
    public WorldBorder m_6857_() { return worldBorder; }
    public RandomSource m_213780_() { return random; }
    public RecipeManager m_7465_() { return recipeManager; }
    public RegistryAccess m_9598_() { return RegistryAccess.BUILTIN; }
    /**
     * Both build limits are fixed here, -64 and 320 in every dimension, while Minecraft takes them
     * from the dimension type.
     */
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }
    /**
     * Every position counts as loaded in this stub; Minecraft's level answers true only where the
     * chunk is loaded.
     */
    public boolean m_46805_(BlockPos pos) { return true; }
    public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, BlockState.AIR); }
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public void setBiome(AABB region, Holder<Biome> biome) { biomeRegions.add(Map.entry(region, biome)); }

    public Holder<Biome> m_204166_(BlockPos pos) {
        Holder<Biome> biome = defaultBiome;
        for (Map.Entry<AABB, Holder<Biome>> r : biomeRegions)
            if (r.getKey().m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) biome = r.getValue();
        return biome;
    }

    public List<VoxelShape> getBlockCollisions(AABB area) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : blocks.keySet()) {
            AABB box = new AABB(pos);
            // Each stored non-liquid block gives a full cube here, unlike Minecraft, which uses
            // the block's own collision shape.
            if (box.m_82381_(area) && !(blocks.get(pos).m_60734_() instanceof LiquidBlock)) shapes.add(Shapes.m_83064_(box));
        }
        return shapes;
    }

    /**
     * Only stored blocks count here; Minecraft's check also counts entities and the world border.
     */
    public boolean m_45772_(AABB box) { return getBlockCollisions(box).isEmpty(); }

    public boolean m_46855_(AABB box) {
        return blocks.entrySet().stream().anyMatch(b -> b.getValue().m_60734_() instanceof LiquidBlock && new AABB(b.getKey()).m_82381_(box));
    }

    public Player m_45924_(double x, double y, double z, double distance, boolean skipCreative) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Entity e : entities) {
            if (!(e instanceof Player p) || p.m_5833_() || (skipCreative && p.m_7500_())) continue;
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z, d = dx * dx + dy * dy + dz * dz;
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }
}

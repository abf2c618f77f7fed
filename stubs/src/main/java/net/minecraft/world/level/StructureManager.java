// Stand-in for Minecraft's structure manager: the structure starts the host placed in a level.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public final List<StructureStart> starts = new ArrayList<>();

    /**
     * Scans the starts list for boxes that contain the position, whereas Minecraft returns the
     * structure references stored in the position's chunk.
     */
    public Map<Structure, LongSet> m_220522_(BlockPos pos) {
        Map<Structure, LongSet> found = new HashMap<>();
        for (StructureStart start : starts) {
            BoundingBox b = start.m_73601_();
            if (start.m_73603_() && pos.m_123341_() >= b.m_162395_() && pos.m_123341_() <= b.m_162399_() && pos.m_123342_() >= b.m_162396_()
                    && pos.m_123342_() <= b.m_162400_() && pos.m_123343_() >= b.m_162398_() && pos.m_123343_() <= b.m_162401_()) {
                ChunkPos c = start.m_163625_();
                found.computeIfAbsent(start.getStructure(), k -> new LongOpenHashSet()).add((c.f_45578_ & 0xFFFFFFFFL) | ((long) c.f_45579_ << 32));
            }
        }
        return found;
    }

    public List<StructureStart> m_220477_(ChunkPos chunk, Predicate<Structure> filter) {
        List<StructureStart> found = new ArrayList<>();
        for (StructureStart start : starts) {
            if (!start.m_73603_() || !filter.test(start.getStructure())) continue;
            BoundingBox b = start.m_73601_();
            if (b.m_162399_() >= chunk.m_45604_() && b.m_162395_() <= chunk.m_45604_() + 15 && b.m_162401_() >= chunk.m_45605_() && b.m_162398_() <= chunk.m_45605_() + 15)
                found.add(start);
        }
        return found;
    }
}

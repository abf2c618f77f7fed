// Stand-in for Minecraft's structure start: one placed structure made of pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = pieces;
    }

    public Structure getStructure() { return structure; }
    public ChunkPos m_163625_() { return chunkPos; }
    public List<StructurePiece> m_73602_() { return pieces; }
    public boolean m_73603_() { return !pieces.isEmpty(); }

    /**
     * Recomputed on every call, and with no pieces it gives an inverted box of extreme values,
     * where Minecraft throws.
     */
    public BoundingBox m_73601_() {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (StructurePiece piece : pieces) {
            BoundingBox p = piece.m_73547_();
            int[] v = {p.m_162395_(), p.m_162396_(), p.m_162398_(), p.m_162399_(), p.m_162400_(), p.m_162401_()};
            for (int i = 0; i < 6; i++) b[i] = i < 3 ? Math.min(b[i], v[i]) : Math.max(b[i], v[i]);
        }
        return new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
    }
}

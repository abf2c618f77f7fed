// Stand-in for Minecraft's render buffer source.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        public final Map<RenderType, Integer> pendingVertices = new HashMap<>();
        public final Map<RenderType, Integer> drawnVertices = new HashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new VertexConsumer() {
                @Override
                public void m_5752_() {
                    pendingVertices.merge(type, 1, Integer::sum);
                }
            };
        }

        /**
         * Moves the pending count into drawnVertices here instead of drawing any buffered
         * geometry.
         */
        public void m_109912_(RenderType type) {
            Integer count = pendingVertices.remove(type);
            if (count != null) {
                drawnVertices.merge(type, count, Integer::sum);
            }
        }
    }
}

// Stand-in for the game's MultiBufferSource: hands out vertex consumers that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.SequencedMap;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixed, ByteBufferBuilder shared) {
        return new BufferSource();
    }

    /** A source whose batches are ended by the caller; nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NADA = new VertexConsumer() {
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return NADA;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}

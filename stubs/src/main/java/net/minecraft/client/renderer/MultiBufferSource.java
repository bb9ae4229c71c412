// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource: hands out vertex consumers (here: counting, no drawing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

public interface MultiBufferSource {
    /** Stand-in plumbing: the consumer for geometry textured with the given texture. */
    VertexConsumer getBuffer(ResourceLocation texture);

    /** Stand-in plumbing: one shared consumer that counts vertices and tracks their bounds. */
    class BufferSource implements MultiBufferSource, VertexConsumer {
        private int vertexCount;
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;

        @Override
        public VertexConsumer getBuffer(ResourceLocation texture) {
            return this;
        }

        @Override
        public void vertex(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                int overlay, int light, float normalX, float normalY, float normalZ) {
            // Non-finite positions throw here; Minecraft's buffers write them unchecked.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new IllegalStateException("Non-finite vertex " + x + ", " + y + ", " + z);
            }
            vertexCount++;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        public int vertexCount() {
            return vertexCount;
        }

        /** {minX, minY, minZ, maxX, maxY, maxZ} of every vertex so far. */
        public float[] bounds() {
            return new float[] {minX, minY, minZ, maxX, maxY, maxZ};
        }
    }
}

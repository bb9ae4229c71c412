// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexConsumer: receives finished vertices (position already transformed).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** Stand-in plumbing: one vertex with colour, texture, overlay, light and normal. */
    void vertex(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
            int overlay, int light, float normalX, float normalY, float normalZ);
}

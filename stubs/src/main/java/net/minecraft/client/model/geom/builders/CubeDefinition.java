// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.CubeDefinition: an unbaked box of a part.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float minX;
    private final float minY;
    private final float minZ;
    private final float width;
    private final float height;
    private final float depth;
    private final CubeDeformation grow;

    CubeDefinition(int texU, int texV, float minX, float minY, float minZ, float width, float height, float depth, CubeDeformation grow) {
        this.texU = texU;
        this.texV = texV;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
    }

    /**
     * Unlike Minecraft, no mirror flag is passed and the texture size gets no per-cube scale.
     */
    ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, minX, minY, minZ, width, height, depth,
                grow.growX, grow.growY, grow.growZ, texWidth, texHeight);
    }
}

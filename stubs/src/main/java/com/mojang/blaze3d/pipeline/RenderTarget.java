// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget: only a size (nothing is drawn).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

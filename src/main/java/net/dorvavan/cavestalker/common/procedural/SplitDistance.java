/*
 * Pairs a horizontal extent with a vertical one. Both scale and lerp change this instance and
 * return it for chaining, so call copy first if the original must stay unchanged.
 */
package net.dorvavan.cavestalker.common.procedural;

public final class SplitDistance {
    public double horizontal;
    public double vertical;

    public SplitDistance(double horizontal, double vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public SplitDistance copy() {
        return new SplitDistance(horizontal, vertical);
    }

    public SplitDistance scale(double scale) {
        // For example, (2, 1) scaled by 3 becomes (6, 3).
        horizontal *= scale;
        vertical *= scale;
        return this;
    }

    public SplitDistance lerp(SplitDistance target, double factor) {
        horizontal = ProceduralMath.lerp(horizontal, target.horizontal, factor);
        vertical = ProceduralMath.lerp(vertical, target.vertical, factor);
        return this;
    }
}

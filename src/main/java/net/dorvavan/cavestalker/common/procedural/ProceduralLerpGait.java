/*
 * Gait settings that can be copied, scaled and interpolated. scale and lerp change this instance
 * in place and return it, while copy also copies triggerZone so later changes to the copy do not
 * reach the source.
 */
package net.dorvavan.cavestalker.common.procedural;

public final class ProceduralLerpGait {
    public double bodyHeight;
    public SplitDistance triggerZone;

    public ProceduralLerpGait(double bodyHeight, SplitDistance triggerZone) {
        this.bodyHeight = bodyHeight;
        this.triggerZone = triggerZone;
    }

    public ProceduralLerpGait copy() {
        return new ProceduralLerpGait(bodyHeight, triggerZone.copy());
    }

    public ProceduralLerpGait scale(double scale) {
        bodyHeight *= scale;
        triggerZone.scale(scale);
        return this;
    }

    public ProceduralLerpGait lerp(ProceduralLerpGait target, double amount) {
        bodyHeight = ProceduralMath.lerp(bodyHeight, target.bodyHeight, amount);
        triggerZone.lerp(target.triggerZone, amount);
        return this;
    }
}

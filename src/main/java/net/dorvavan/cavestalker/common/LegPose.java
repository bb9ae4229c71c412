/*
 * Immutable snapshot of one leg's joint chain (hip, upper joint, knee, ankle, foot), the surface
 * normal under the foot and two flags. fallback builds a fixed default pose for a leg index from
 * the StalkerTuning tables for when no computed pose is available.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.world.phys.Vec3;

public final class LegPose {
    public final Vec3 hip;
    public final Vec3 upper;
    public final Vec3 knee;
    public final Vec3 ankle;
    public final Vec3 foot;
    public final Vec3 surfaceNormal;
    public final boolean planted;
    public final boolean reachable;

    public LegPose(Vec3 hip, Vec3 upper, Vec3 knee, Vec3 ankle, Vec3 foot, Vec3 surfaceNormal, boolean planted, boolean reachable) {
        this.hip = hip;
        this.upper = upper;
        this.knee = knee;
        this.ankle = ankle;
        this.foot = foot;
        this.surfaceNormal = surfaceNormal;
        this.planted = planted;
        this.reachable = reachable;
    }

    /**
     * The index must be valid for every StalkerTuning array read here. The returned pose is always
     * planted and reachable on a flat, upward surface.
     */
    public static LegPose fallback(int index) {
        Vec3 hip = new Vec3(StalkerTuning.HIP_X[index], StalkerTuning.HIP_Y[index], StalkerTuning.HIP_Z[index]);
        Vec3 foot = new Vec3(StalkerTuning.REST_X[index], 0.0D, StalkerTuning.REST_Z[index]);
        // Side comes from the rest foot's x sign, so a REST_X of -1.2 gives -1 and pushes the
        // joints toward negative x; a rest x of exactly 0 gives 0 and no sideways offset.
        double side = Math.signum(foot.f_82479_);
        Vec3 upper = hip.m_82549_(new Vec3(side * 0.45D, 0.07D, StalkerTuning.COXA_Z_BIAS[index] * 0.12D));
        // The knee sits at the x/z midpoint of upper joint and foot, pushed 0.28 outward, at a
        // fixed height of 0.44 and with a per-leg z bias.
        Vec3 knee = new Vec3((upper.f_82479_ + foot.f_82479_) * 0.5D + side * 0.28D, 0.44D, (upper.f_82481_ + foot.f_82481_) * 0.5D + StalkerTuning.BEND_Z_BIAS[index] * 0.12D);
        // The ankle sits 0.16 above the foot and 0.1 back toward the body side.
        Vec3 ankle = foot.m_82549_(new Vec3(side * -0.1D, 0.16D, 0.0D));
        return new LegPose(hip, upper, knee, ankle, foot, new Vec3(0.0D, 1.0D, 0.0D), true, true);
    }
}

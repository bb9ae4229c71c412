/*
 * Judges how well the stalker's body is supported by its planted feet and turns that into small
 * position corrections, stability flags and a speed factor. update reads the feet and surface
 * normal from the rig, averages the feet into a support centre, and builds two tangent axes on the
 * support plane. It measures the feet's bounding rectangle in that plane and nudges the body back
 * inside it, and nudges it along the normal toward the desired clearance. The getters only return
 * values cached by the last update; before the first call they hold zeros, an upward normal and
 * false flags.
 */
package net.dorvavan.cavestalker.common;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class SpiderBalanceController {
    private Vec3 supportCenter = Vec3.f_82478_;
    private Vec3 centerOfMass = Vec3.f_82478_;
    private Vec3 supportCorrection = Vec3.f_82478_;
    private Vec3 heightCorrection = Vec3.f_82478_;
    private Vec3 unsupportedDirection = Vec3.f_82478_;
    private Vec3 supportNormal = new Vec3(0.0D, 1.0D, 0.0D);
    private int plantedFeet;
    private int validFeet;
    private int movingFeet;
    private int searchingFeet;
    private int wallFeet;
    private double supportDistance;
    private double bodyHeightError;
    private boolean unstable;
    private boolean badlyUnstable;

    public void update(CaveStalkerEntity spider, SpiderLegRig rig) {
        List<Vec3> feet = rig.supportingFootPositionsWorld();
        plantedFeet = feet.size();
        // Planted and valid counts are both the number of supporting feet; they cannot differ
        // here.
        validFeet = feet.size();
        movingFeet = rig.movingFeet();
        searchingFeet = rig.searchingFeet();
        supportNormal = safeNormal(rig.supportingSurfaceNormalWorld());
        // When the normal's vertical part is under 0.55 the surface counts as a wall and every
        // supporting foot is a wall foot; on floors the count is zero.
        wallFeet = Math.abs(supportNormal.f_82480_) < 0.55D ? validFeet : 0;
        centerOfMass = spider.m_20182_();
        // With no feet the distance is set to 999 and both flags to true, so movementScale returns
        // 0 and all corrections are cleared.
        if (feet.isEmpty()) {
            supportCenter = spider.m_20182_();
            supportDistance = 999.0D;
            bodyHeightError = 0.0D;
            supportCorrection = Vec3.f_82478_;
            heightCorrection = Vec3.f_82478_;
            unsupportedDirection = Vec3.f_82478_;
            unstable = true;
            badlyUnstable = true;
            return;
        }
        Vec3 sum = Vec3.f_82478_;
        for (Vec3 foot : feet) {
            sum = sum.m_82549_(foot);
        }
        supportCenter = sum.m_82490_(1.0D / feet.size());
        // The two tangents and the normal form an orthonormal frame, so dot products with the
        // tangents give in-plane coordinates.
        Vec3 tangentA = stableTangent(supportNormal);
        Vec3 tangentB = supportNormal.m_82537_(tangentA);
        if (tangentB.m_82556_() < 1.0E-8D) {
            tangentB = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            tangentB = tangentB.m_82541_();
        }

        // The footprint is the axis-aligned rectangle of the feet in this frame, not their convex
        // hull, so it can be larger than the true support area.
        double minA = Double.POSITIVE_INFINITY;
        double maxA = Double.NEGATIVE_INFINITY;
        double minB = Double.POSITIVE_INFINITY;
        double maxB = Double.NEGATIVE_INFINITY;
        for (Vec3 foot : feet) {
            Vec3 relative = foot.m_82546_(supportCenter);
            double a = relative.m_82526_(tangentA);
            double b = relative.m_82526_(tangentB);
            minA = Math.min(minA, a);
            maxA = Math.max(maxA, a);
            minB = Math.min(minB, b);
            maxB = Math.max(maxB, b);
        }

        Vec3 bodyRelative = spider.m_20182_().m_82546_(supportCenter);
        double bodyA = bodyRelative.m_82526_(tangentA);
        double bodyB = bodyRelative.m_82526_(tangentB);
        double pad = 0.16D;
        // Example: feet spanning a from -1 to 1 and body at a=1.2 clamp to 0.84, a 0.36 delta; the
        // correction is then the smaller of SUPPORT_CENTER_SHIFT and 0.072.
        double stableA = clampFootprint(bodyA, minA, maxA, pad);
        double stableB = clampFootprint(bodyB, minB, maxB, pad);
        Vec3 tangentDelta = tangentA.m_82490_(stableA - bodyA).m_82549_(tangentB.m_82490_(stableB - bodyB));
        supportDistance = tangentDelta.m_82553_();
        // Unit vector from the clamped point out toward the body, that is, the direction in which
        // the body overhangs the footprint.
        unsupportedDirection = supportDistance < 0.0001D ? Vec3.f_82478_ : tangentDelta.m_82490_(-1.0D / supportDistance);
        // Corrections below 0.04 are ignored to avoid jitter, while instability is flagged from
        // 0.02, so a body can be unstable with a zero correction.
        supportCorrection = supportDistance < 0.04D ? Vec3.f_82478_ : tangentDelta.m_82541_().m_82490_(Math.min(StalkerTuning.SUPPORT_CENTER_SHIFT, supportDistance * 0.20D));

        // Clearance is measured along the normal from the support centre; a positive error means
        // the body sits too low.
        double actualClearance = bodyRelative.m_82526_(supportNormal);
        double desiredClearance = spider.currentProceduralBodyHeight();
        bodyHeightError = desiredClearance - actualClearance;
        // Only 22% of the error is applied per update, capped at 0.055; an error of 0.5 gives
        // 0.11, clamped to 0.055.
        heightCorrection = supportNormal.m_82490_(clamp(bodyHeightError * 0.22D, -0.055D, 0.055D));

        boolean outsideFootprint = supportDistance > 0.020D;
        unstable = validFeet < StalkerTuning.MIN_STABLE_FEET || movingFeet > StalkerTuning.MAX_MOVING_LEGS || outsideFootprint;
        // Fewer than four feet, or too many legs moving, is bad enough to stop movement entirely.
        badlyUnstable = validFeet < 4 || movingFeet > StalkerTuning.MAX_MOVING_LEGS;
    }

    public Vec3 supportCenter() {
        return supportCenter;
    }

    public Vec3 centerOfMass() {
        return centerOfMass;
    }

    public Vec3 supportCorrection() {
        return supportCorrection;
    }

    public Vec3 heightCorrection() {
        return heightCorrection;
    }

    public Vec3 unsupportedDirection() {
        return unsupportedDirection;
    }

    public Vec3 supportNormal() {
        return supportNormal;
    }

    public int plantedFeet() {
        return plantedFeet;
    }

    public int validFeet() {
        return validFeet;
    }

    public int movingFeet() {
        return movingFeet;
    }

    public int searchingFeet() {
        return searchingFeet;
    }

    public int wallFeet() {
        return wallFeet;
    }

    public double supportDistance() {
        return supportDistance;
    }

    public double bodyHeightError() {
        return bodyHeightError;
    }

    public boolean unstable() {
        return unstable;
    }

    public boolean badlyUnstable() {
        return badlyUnstable;
    }

    public boolean ledgeSearch() {
        return false;
    }

    public boolean climbSupported() {
        return wallFeet >= 3;
    }

    /**
     * Returns 0 when badly unstable, 0.55 when merely unstable, else the tuned balanced scale.
     */
    public double movementScale() {
        return badlyUnstable ? 0.0D : unstable ? 0.55D : StalkerTuning.BALANCED_SPEED_SCALE;
    }

    /**
     * A null or near-zero normal falls back to straight up, so later cross and dot products stay
     * defined.
     */
    private static Vec3 safeNormal(Vec3 value) {
        if (value == null || value.m_82556_() < 1.0E-8D) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }
        return value.m_82541_();
    }

    /**
     * Projects a world axis onto the plane of the normal; the x axis is used when the normal is
     * near vertical, since projecting y would then nearly vanish.
     */
    private static Vec3 stableTangent(Vec3 normal) {
        Vec3 reference = Math.abs(normal.f_82480_) > 0.80D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 tangent = reference.m_82546_(normal.m_82490_(reference.m_82526_(normal)));
        if (tangent.m_82556_() < 1.0E-8D) {
            tangent = new Vec3(0.0D, 0.0D, 1.0D);
        }
        return tangent.m_82541_();
    }

    /**
     * The rectangle is shrunk by pad on each side; if that leaves no room (a span under 0.32 for
     * pad 0.16), the midpoint is returned instead.
     */
    private static double clampFootprint(double value, double min, double max, double pad) {
        double low = min + pad;
        double high = max - pad;
        if (low > high) {
            return (min + max) * 0.5D;
        }
        return clamp(value, low, high);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

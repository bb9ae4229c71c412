/*
 * Solves one spider leg's joint chain in the crawl frame's local space: hip, coxa end, knee, ankle
 * and foot. solve converts the world foot target to local coordinates and rejects targets the leg
 * can't reach. It then places the coxa end from the hip and the ankle back from the foot, and fits
 * the knee last because it needs both ends. A rejected target or an inverted knee returns the
 * previous joints with both flags cleared.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SpiderIKSolver {
    private SpiderIKSolver() {
    }

    public static LegPose solve(SpiderCrawlFrame frame, SpiderLeg leg, LegPose previousPose) {
        Vec3 hip = leg.hipLocal;
        Vec3 foot = frame.worldToLocal(leg.footWorld);
        // Local up serves as the contact normal whatever the leg's world normal is.
        Vec3 normal = new Vec3(0.0D, 1.0D, 0.0D);
        if (!validLocalTarget(leg, hip, foot)) {
            return preservePrevious(previousPose);
        }

        Vec3 upper = solveCoxa(leg, hip, foot);
        Vec3 ankle = solveAnkle(leg, upper, foot, normal);
        Vec3 knee = solveKnee(leg, upper, ankle);
        if (kneeInverted(leg, hip, foot, knee)) {
            return preservePrevious(previousPose);
        }

        return new LegPose(hip, upper, knee, ankle, foot, normal, leg.hasValidAnchor(), true);
    }

    private static boolean validLocalTarget(SpiderLeg leg, Vec3 hip, Vec3 foot) {
        Vec3 delta = foot.m_82546_(hip);
        double reach = delta.m_82553_();
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        double vertical = Math.abs(delta.f_82480_);
        // Multiplying x by side lets one check serve either side: with side -1, a foot at x -0.5
        // gives 0.5 and passes, but x 0.1 gives -0.1 and fails.
        return foot.f_82479_ * leg.side > 0.15D
                && reach >= StalkerTuning.MIN_LEG_REACH
                && reach <= 2.1119999999999997D
                && horizontal <= StalkerTuning.MAX_HORIZONTAL_REACH
                && vertical <= 1.482D;
    }

    /**
     * previousPose must be non-null. Its joints are reused as they are, and the anchor and solved
     * flags are set false.
     */
    private static LegPose preservePrevious(LegPose previousPose) {
        return new LegPose(
                previousPose.hip,
                previousPose.upper,
                previousPose.knee,
                previousPose.ankle,
                previousPose.foot,
                previousPose.surfaceNormal,
                false,
                false
        );
    }

    private static Vec3 solveCoxa(SpiderLeg leg, Vec3 hip, Vec3 foot) {
        Vec3 toFoot = foot.m_82546_(hip);
        Vec3 planar = new Vec3(toFoot.f_82479_, 0.0D, toFoot.f_82481_);
        Vec3 towardFoot = SpiderCrawlFrame.safeNormal(planar, new Vec3(leg.side, 0.0D, 0.0D));
        Vec3 outward = new Vec3(leg.side, 0.0D, StalkerTuning.COXA_Z_BIAS[leg.index] * 0.25D);
        // The coxa points mostly outward (0.72) with some pull toward the foot's horizontal
        // direction (0.40) and a slight lift. The side vector is the fallback when the foot lies
        // straight above or below the hip.
        Vec3 coxaDir = SpiderCrawlFrame.safeNormal(outward.m_82490_(0.72D).m_82549_(towardFoot.m_82490_(0.40D)).m_82520_(0.0D, 0.035D, 0.0D), outward);
        return hip.m_82549_(coxaDir.m_82490_(StalkerTuning.COXA_LENGTH));
    }

    private static Vec3 solveAnkle(SpiderLeg leg, Vec3 upper, Vec3 foot, Vec3 normal) {
        Vec3 towardUpper = upper.m_82546_(foot);
        // Removing the normal component leaves the foot-to-coxa direction along the surface, so
        // the tarsus leans back toward the body, lifted 0.22 off the surface.
        Vec3 tangent = towardUpper.m_82546_(normal.m_82490_(towardUpper.m_82526_(normal)));
        tangent = SpiderCrawlFrame.safeNormal(tangent, new Vec3(-leg.side, 0.0D, -StalkerTuning.BEND_Z_BIAS[leg.index] * 0.25D));
        Vec3 tarsusDir = SpiderCrawlFrame.safeNormal(tangent.m_82490_(0.92D).m_82549_(normal.m_82490_(0.22D)), tangent);
        Vec3 ankle = foot.m_82549_(tarsusDir.m_82490_(StalkerTuning.TARSUS_LENGTH));

        Vec3 toAnkle = ankle.m_82546_(upper);
        double max = 1.5250000000000001D;
        // Keeping the ankle within 1.525 of the coxa end keeps it inside the range the knee solve
        // accepts.
        if (toAnkle.m_82553_() > max) {
            ankle = upper.m_82549_(toAnkle.m_82541_().m_82490_(max));
        }
        return ankle;
    }

    private static Vec3 solveKnee(SpiderLeg leg, Vec3 upper, Vec3 ankle) {
        Vec3 toAnkle = ankle.m_82546_(upper);
        double distance = Mth.m_14008_(
                toAnkle.m_82553_(),
                0.08D,
                1.5250000000000001D
        );
        Vec3 direction = SpiderCrawlFrame.safeNormal(toAnkle, new Vec3(leg.side, -0.25D, 0.0D));
        // Dropping the part of the bend normal that lies along the coxa-to-ankle line leaves a
        // perpendicular direction for the knee to rise along.
        Vec3 bend = leg.bendNormalLocal.m_82546_(direction.m_82490_(direction.m_82526_(leg.bendNormalLocal)));
        bend = SpiderCrawlFrame.safeNormal(bend, new Vec3(leg.side, 0.18D, 0.0D));

        // Two-bone solve: knee lies where the femur and tibia circles intersect
        double femur = StalkerTuning.FEMUR_LENGTH;
        double tibia = StalkerTuning.TIBIA_LENGTH;
        // With femur 1, tibia 1 and distance 1.2, along is 1.44 / 2.4 = 0.6 and height is 0.8. The
        // max with 0 keeps the root real when the bones can't span the gap.
        double along = (femur * femur - tibia * tibia + distance * distance) / (2.0D * distance);
        double height = Math.sqrt(Math.max(0.0D, femur * femur - along * along));
        return upper.m_82549_(direction.m_82490_(along)).m_82549_(bend.m_82490_(height));
    }

    private static boolean kneeInverted(SpiderLeg leg, Vec3 hip, Vec3 foot, Vec3 knee) {
        // With side +1, hip x 0.3 and foot x 1.0, the limit is 0.25, so a knee at x 0.2 counts as
        // inverted.
        double innerLimit = Math.min(hip.f_82479_ * leg.side, foot.f_82479_ * leg.side) - 0.05D;
        return knee.f_82479_ * leg.side < innerLimit;
    }
}

/*
 * Builds leg layouts for several body shapes: each factory creates an empty plan and registers
 * legs in pairs through addLegPair. Every pair gets a hip attachment point, a rest position and a
 * list of segment plans sized from baseLength times a per-pair factor. The animal-style factories
 * give all segments of a leg the same length, while the bot factories use robotSegments, which
 * shortens and tilts the first joints. scale can later resize a finished plan in place,
 * multiplying every stored position and length together and tracking the cumulative factor.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

public final class ProceduralBodyPlan {
    /**
     * Shared hip height for every attachment point below; scale multiplies it along with the rest
     * of the plan.
     */
    private static final double BODY_HIP_Y = 0.28D;

    /**
     * Product of all multipliers passed to scale, starting at 1.
     */
    public double scale = 1.0D;
    /**
     * Filled two at a time by addLegPair, so plans built by the factories here hold an even number
     * of legs.
     */
    public final List<LegPlan> legs = new ArrayList<>();

    public static ProceduralBodyPlan biped(int segments, double baseLength) {
        ProceduralBodyPlan plan = new ProceduralBodyPlan();
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, 0.0D), new PVec(1.0D, 0.0D, 0.0D), equalLength(segments, baseLength * 1.0D));
        return plan;
    }

    public static ProceduralBodyPlan quadruped(int segments, double baseLength) {
        ProceduralBodyPlan plan = new ProceduralBodyPlan();
        // The front pair uses 0.9 of baseLength per segment and the hind pair 1.2, so with 3
        // segments and baseLength 1 the legs total 2.7 and 3.6.
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, 0.0D), new PVec(0.9D, 0.0D, 0.9D), equalLength(segments, baseLength * 0.9D));
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, 0.0D), new PVec(1.0D, 0.0D, -1.1D), equalLength(segments, baseLength * 1.2D));
        return plan;
    }

    public static ProceduralBodyPlan hexapod(int segments, double baseLength) {
        ProceduralBodyPlan plan = new ProceduralBodyPlan();
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, 0.1D), new PVec(1.0D, 0.0D, 1.1D), equalLength(segments, baseLength * 1.1D));
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, 0.0D), new PVec(1.3D, 0.0D, -0.3D), equalLength(segments, baseLength * 1.1D));
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, -0.1D), new PVec(1.2D, 0.0D, -2.0D), equalLength(segments, baseLength * 1.6D));
        return plan;
    }

    public static ProceduralBodyPlan octopod(int segments, double baseLength) {
        ProceduralBodyPlan plan = new ProceduralBodyPlan();
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, 0.1D), new PVec(1.0D, 0.0D, 1.6D), equalLength(segments, baseLength * 1.1D));
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, 0.0D), new PVec(1.3D, 0.0D, 0.4D), equalLength(segments, baseLength * 1.0D));
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, -0.1D), new PVec(1.3D, 0.0D, -0.9D), equalLength(segments, baseLength * 1.1D));
        plan.addLegPair(new PVec(0.0D, BODY_HIP_Y, -0.2D), new PVec(1.1D, 0.0D, -2.5D), equalLength(segments, baseLength * 1.6D));
        return plan;
    }

    public static ProceduralBodyPlan quadBot(int segments, double baseLength) {
        ProceduralBodyPlan plan = new ProceduralBodyPlan();
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, 0.2D), new PVec(1.3D, 0.0D, 1.0D), robotSegments(segments, baseLength * 0.9D));
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, -0.2D), new PVec(1.43D, 0.0D, -1.2D), robotSegments(segments, baseLength * 1.2D));
        return plan;
    }

    public static ProceduralBodyPlan octoBot(int segments, double baseLength) {
        ProceduralBodyPlan plan = new ProceduralBodyPlan();
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, 0.3D), new PVec(1.3D, 0.0D, 1.3D), robotSegments(segments, baseLength * 1.1D));
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, 0.1D), new PVec(1.56D, 0.0D, 0.5D), robotSegments(segments, baseLength * 1.0D));
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, 0.1D), new PVec(1.56D, 0.0D, -0.7D), robotSegments(segments, baseLength * 1.1D));
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, -0.3D), new PVec(1.43D, 0.0D, -1.6D), robotSegments(segments, baseLength * 1.3D));
        return plan;
    }

    public static ProceduralBodyPlan hexBot(int segments, double baseLength) {
        ProceduralBodyPlan plan = new ProceduralBodyPlan();
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, 0.2D), new PVec(1.3D, 0.0D, 1.3D), robotSegments(segments, baseLength * 1.1D));
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, 0.0D), new PVec(1.56D, 0.0D, -0.1D), robotSegments(segments, baseLength * 1.1D));
        plan.addLegPair(new PVec(0.2D, BODY_HIP_Y, -0.2D), new PVec(1.43D, 0.0D, -1.6D), robotSegments(segments, baseLength * 1.3D));
        return plan;
    }

    /**
     * The inputs are copied so later changes to the caller's vectors do not reach this plan. The
     * leg returned by mirrored() is added before its source, so each pair fills an even index
     * followed by the next odd one.
     */
    public void addLegPair(PVec attachment, PVec rest, List<SegmentPlan> segments) {
        LegPlan right = new LegPlan(attachment.copy(), rest.copy(), segments);
        legs.add(right.mirrored());
        legs.add(right);
    }

    /**
     * Updates positions and segment lengths in place rather than building a new plan, so repeated
     * calls compound: scale(2) then scale(1.5) leaves the scale field at 3.
     */
    public void scale(double multiplier) {
        scale *= multiplier;
        for (LegPlan leg : legs) {
            leg.attachmentPosition.multiply(multiplier);
            leg.restPosition.multiply(multiplier);
            for (SegmentPlan segment : leg.segments) {
                segment.length *= multiplier;
            }
        }
    }

    /**
     * Each segment gets its own copy of ProceduralMath.FORWARD as its starting direction, so
     * rotating one later does not affect the others or the constant; zero segments give an empty
     * list.
     */
    private static List<SegmentPlan> equalLength(int segments, double length) {
        List<SegmentPlan> list = new ArrayList<>(segments);
        for (int i = 0; i < segments; i++) {
            list.add(new SegmentPlan(length, ProceduralMath.FORWARD.copy()));
        }
        return list;
    }

    /**
     * The first segment is halved and its start direction turned by π/3 about X, the second is cut
     * to 0.8 of the length, and the rest keep the full length; for example 3 segments of 0.9 give
     * 0.45, 0.72 and 0.9.
     */
    private static List<SegmentPlan> robotSegments(int segments, double length) {
        List<SegmentPlan> list = new ArrayList<>(segments);
        for (int i = 0; i < segments; i++) {
            double segmentLength = length;
            PVec initDirection = ProceduralMath.FORWARD.copy();
            if (i == 0) {
                segmentLength *= 0.5D;
                initDirection.rotate(new Quaternionf().rotateX((float) Math.PI / 3.0F));
            }
            if (i == 1) {
                segmentLength *= 0.8D;
            }
            list.add(new SegmentPlan(segmentLength, initDirection));
        }
        return list;
    }
}

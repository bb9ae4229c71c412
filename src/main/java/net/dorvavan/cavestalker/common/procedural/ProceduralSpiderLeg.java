package net.dorvavan.cavestalker.common.procedural;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One leg of the procedural body. All positions are world positions in blocks. The runtime moves
 * the hip and home points, picks footholds and decides when the leg may step; the leg itself keeps
 * the foot, runs the swing and owns its kinematic chain.
 */
public final class ProceduralSpiderLeg {
    public final int index;
    public final LegPlan plan;
    public final KinematicChain chain;
    public ProceduralLegTarget target;
    public PVec endEffector;
    public PVec restPosition;
    public PVec attachmentPosition;
    public boolean isMoving;

    // Planted means the foot rests on its target; the snapshot sets it directly on clients.
    boolean planted;
    private PVec anchorNormal;
    private PVec stepStart = new PVec();
    private PVec stepStartNormal;
    private int stepTick;
    /**
     * Starts at 1 so stepProgress never divides by zero before the first step; startStep also
     * keeps it at least 1.
     */
    private int stepDuration = 1;
    private double stepHeight;
    private double stepLength;
    private String stepMode = "stand";
    private int stepRetargetCount;
    private int ikFailureTicks;
    private double swingLag;
    private String candidateDiagnostic = "candidate=none";

    /**
     * The chain starts laid out along each segment's initial direction from the hip; the runtime
     * straightens and solves it before the first render.
     */
    ProceduralSpiderLeg(int index, LegPlan plan, PVec attachmentWorld) {
        this.index = index;
        this.plan = plan;
        this.attachmentPosition = attachmentWorld.copy();
        this.restPosition = attachmentWorld.copy();
        this.endEffector = attachmentWorld.copy();
        List<ChainSegment> segments = new ArrayList<>(plan.segments.size());
        for (SegmentPlan segment : plan.segments) {
            segments.add(new ChainSegment(attachmentWorld.copy(), segment.length, segment.initDirection.copy()));
        }
        this.chain = new KinematicChain(attachmentWorld.copy(), segments);
        this.target = new ProceduralLegTarget(attachmentWorld, false, index);
    }

    /**
     * A foot is grounded only while it stands still on a target that found ground.
     */
    public boolean isGrounded() {
        return planted && !isMoving && target.grounded;
    }

    /**
     * Normal of the face the foot stands on, or null when the foot is not planted.
     */
    public PVec anchorNormal() {
        return isGrounded() && anchorNormal != null ? anchorNormal.copy() : null;
    }

    /**
     * While swinging, the foot turns from the face it left toward the face it is going to.
     */
    public PVec poseNormal() {
        if (isMoving && target.normal != null) {
            if (stepStartNormal == null) return target.normal.copy();
            // stepStartNormal is null when the swing began from an unplanted foot; the pose then
            // takes the target's normal at once.
            return stepStartNormal.copy().lerp(target.normal, stepProgress()).normalize();
        }
        return anchorNormal();
    }

    public double swingLagFraction() {
        return swingLag;
    }

    public int ikFailureTicks() {
        return ikFailureTicks;
    }

    public double stepProgress() {
        // For example, tick 2 of a 4-tick step gives 0.5. It is capped at 1 past the end and is 0
        // while standing.
        return isMoving ? Math.min(1.0D, stepTick / (double) stepDuration) : 0.0D;
    }

    public String stepMode() {
        return stepMode;
    }

    public int stepRetargetCount() {
        return stepRetargetCount;
    }

    public String candidateDiagnostic() {
        return candidateDiagnostic;
    }

    void setCandidate(String source, ProceduralLegTarget found) {
        candidateDiagnostic = String.format(Locale.ROOT, "candidate=%s@(%.2f,%.2f,%.2f)", source,
                found.position.x, found.position.y, found.position.z);
    }

    /**
     * Puts the foot straight onto the target without a swing.
     */
    void place(ProceduralLegTarget newTarget, String mode) {
        target = newTarget;
        endEffector = newTarget.position.copy();
        isMoving = false;
        // A target that found no ground leaves the foot unplanted, so it keeps looking for ground
        // on later ticks.
        planted = newTarget.grounded;
        anchorNormal = newTarget.normal == null ? null : newTarget.normal.copy();
        stepMode = mode;
        swingLag = 0.0D;
    }

    /**
     * Drops the foothold but leaves the foot where it is, e.g. after a teleport or when the block
     * under the foot is gone.
     */
    void release(PVec footPosition) {
        endEffector = footPosition.copy();
        // The new target sits at the foot and has no ground, so isGrounded stays false until a
        // step lands.
        target = new ProceduralLegTarget(footPosition, false, index);
        isMoving = false;
        planted = false;
        anchorNormal = null;
        stepMode = "released";
    }

    void startStep(ProceduralLegTarget newTarget, int duration, double height, String mode) {
        stepStart = endEffector.copy();
        // Only a planted foot with a known face has a normal to turn away from.
        stepStartNormal = planted && anchorNormal != null ? anchorNormal.copy() : null;
        target = newTarget;
        stepTick = 0;
        stepDuration = Math.max(1, duration);
        stepHeight = height;
        // The floor of 1e-3 keeps the lag quotient in advanceStep finite when the foot already
        // stands on its goal.
        stepLength = Math.max(1.0E-3D, stepStart.distance(newTarget.position));
        stepMode = mode;
        isMoving = true;
        planted = false;
        swingLag = 0.0D;
    }

    /**
     * Moves the goal of a running swing. Only a change of surface counts as a retarget; a goal that
     * slides along the same face as the body moves does not.
     */
    void retarget(ProceduralLegTarget newTarget) {
        if (!newTarget.sameSurface(target)) stepRetargetCount++;
        target = newTarget;
    }

    /**
     * Advances the swing one tick along an arc lifted along up. Returns true on the tick the foot
     * lands.
     */
    boolean advanceStep(PVec up) {
        stepTick++;
        // A 4-tick step gives t = 0.25, 0.5, 0.75 and 1, so the foot lands on tick stepDuration.
        double t = Math.min(1.0D, stepTick / (double) stepDuration);
        // Smoothstep eases the foot out of and into the ground.
        double eased = t * t * (3.0D - 2.0D * t);
        PVec next = stepStart.copy().lerp(target.position, eased);
        // The lift is stepHeight x sin(pi t): zero at both ends and full height at mid-swing (0.3
        // x 1 at t = 0.5 for a 0.3 lift).
        next.add(up.copy().multiply(stepHeight * Math.sin(Math.PI * t)));
        endEffector = next;
        // Lag is how much more of the path is left than the schedule allows.
        double remaining = endEffector.distance(target.position) / stepLength;
        // stepLength stays as measured at startStep, so a retarget farther away shows up as lag.
        // For example, with stepLength 1 and 0.8 left at t = 0.5, lag is 0.3.
        swingLag = Math.max(0.0D, remaining - (1.0D - t));
        if (t < 1.0D) return false;
        // On landing the foot snaps exactly onto the target instead of keeping the last arc point.
        endEffector = target.position.copy();
        isMoving = false;
        planted = target.grounded;
        anchorNormal = target.normal == null ? null : target.normal.copy();
        swingLag = 0.0D;
        return true;
    }

    void applySnapshot(PVec foot, PVec normal, boolean grounded, boolean moving) {
        endEffector = foot.copy();
        isMoving = moving;
        planted = grounded;
        anchorNormal = normal == null ? null : normal.copy();
        // The snapshot carries no swing goal, so the target is the foot itself, marked grounded
        // while it swings.
        target = new ProceduralLegTarget(foot, grounded || moving, index, normal);
        stepMode = moving ? "remote-swing" : "remote";
    }

    /**
     * Solves the chain from the hip to the current foot, bending outward from the body along the
     * foot's surface normal.
     */
    void solve(PVec fallbackNormal) {
        chain.root.set(attachmentPosition);
        PVec normal = poseNormal();
        // A foot with no normal (hanging or mid-air) bends along the caller's normal instead.
        if (normal == null || normal.isZero()) normal = fallbackNormal;
        // The hip-to-home vector tells the solver which side is away from the body.
        PVec outward = restPosition.copy().subtract(attachmentPosition);
        chain.solveSpiderLeg(endEffector, normal, outward);
        // This counts consecutive ticks the chain missed its goal; one reached tick resets it to
        // 0.
        ikFailureTicks = chain.lastTargetReachable() ? 0 : ikFailureTicks + 1;
    }
}

/*
 * Places and animates the cave stalker's legs and produces one LegPose per leg plus a body render
 * frame, in one of two modes. In the native mode, tick refreshes planted feet, advances swings,
 * retries anchorless legs, and starts steps in paired gait phases while keeping at least five feet
 * planted. solvePoses then turns the leg state into poses. In the procedural mode,
 * syncFromProcedural copies joint chains, foot counts and body angles from a
 * ProceduralSpiderRuntime instead. Each of the two entry points sets proceduralMode, and that flag
 * decides whether the counters, pitch, roll, gait phase and diagnostics read cached procedural
 * values or the native legs.
 */
package net.dorvavan.cavestalker.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.dorvavan.cavestalker.common.procedural.ForgeWorldProbe;
import net.dorvavan.cavestalker.common.procedural.PVec;
import net.dorvavan.cavestalker.common.procedural.ProceduralLegLookup;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderLeg;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderRuntime;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SpiderLegRig {
    /**
     * Four phases of two leg indices each, covering indices 0 to 7 exactly once.
     * maybeStartGaitPhase advances through them modulo 4, so every listed leg is offered a step
     * once per four phases.
     */
    private static final int[][] GAIT_PHASES = { { 0, 5 }, { 2, 7 }, { 1, 4 }, { 3, 6 } };

    private final List<SpiderLeg> legs = new ArrayList<>(StalkerTuning.LEG_COUNT);
    /**
     * Output array indexed by leg index. The constructor fills every slot, and every later path
     * replaces slots rather than leaving them null.
     */
    private final LegPose[] poses = new LegPose[StalkerTuning.LEG_COUNT];
    private final SpiderSurfaceProbe probe = new SpiderSurfaceProbe();
    private final SpiderBodyPoseController bodyPose = new SpiderBodyPoseController();

    /**
     * Placeholder frame with unit axes, used until the first solvePoses or syncFromProcedural
     * replaces it.
     */
    private SpiderCrawlFrame renderFrame = new SpiderCrawlFrame(Vec3.f_82478_, new Vec3(1, 0, 0), new Vec3(0, 1, 0),
            new Vec3(0, 0, 1));
    private int gaitPhase;
    /**
     * Starts far in the past so the first gait phase is never held back by the phase-interval
     * cooldown.
     */
    private int lastPhaseTick = -1000;
    private boolean proceduralMode;
    private ProceduralSpiderRuntime proceduralRuntime;
    private int proceduralMovingFeet;
    /**
     * The procedural* counters are snapshots taken at the last syncFromProcedural. The count
     * accessors return them instead of scanning the native legs while proceduralMode is set.
     */
    private int proceduralSearchingFeet;
    private int proceduralValidFeet;
    private int proceduralSupportingFeet;
    private int proceduralActiveLegCount = StalkerTuning.LEG_COUNT;
    private float proceduralBodyPitch;
    private float proceduralBodyRoll;
    private boolean lastRecoveryNeeded;
    /**
     * Human-readable trace of the last gait choice, rebuilt by tick, maybeStartGaitPhase,
     * startRecoveryStep or syncFromProcedural.
     */
    private String lastGaitDecision = "not-ticked";

    /**
     * Creates one native leg per index and gives each slot a fallback pose, so poses() is fully
     * populated before any tick.
     */
    public SpiderLegRig() {
        for (int i = 0; i < StalkerTuning.LEG_COUNT; i++) {
            legs.add(new SpiderLeg(i));
            poses[i] = LegPose.fallback(i);
        }
    }

    /**
     * Copies one runtime state into render data. The counters are zeroed first because they are
     * incremented inside the loop. The render frame uses only the entity's yaw, so body pitch and
     * roll are taken separately from the full orientation as YXZ Euler angles converted to
     * degrees. Slots past the runtime's leg list, and legs whose chain has fewer than two points,
     * get fallback poses.
     */
    public void syncFromProcedural(CaveStalkerEntity spider, ProceduralSpiderRuntime runtime) {
        proceduralMode = true;
        proceduralRuntime = runtime;
        proceduralMovingFeet = 0;
        proceduralSearchingFeet = 0;
        proceduralValidFeet = 0;
        proceduralSupportingFeet = runtime.supportingLegCount();
        // Clamped so a runtime with more legs than pose slots cannot index past the array.
        proceduralActiveLegCount = Math.min(poses.length, runtime.body.legs.size());
        Quaternionf renderOrientation = yawOnly(runtime);
        Vec3 right = proceduralDirection(renderOrientation, new PVec(1.0, 0.0, 0.0));
        Vec3 up = proceduralDirection(renderOrientation, new PVec(0.0, 1.0, 0.0));
        Vec3 forward = proceduralDirection(renderOrientation, new PVec(0.0, 0.0, 1.0));
        renderFrame = new SpiderCrawlFrame(runtime.position.toVec3(), right, up, forward);
        Vector3f euler = runtime.orientation.getEulerAnglesYXZ(new Vector3f());
        proceduralBodyPitch = euler.x * (180.0F / (float) Math.PI);
        proceduralBodyRoll = euler.z * (180.0F / (float) Math.PI);
        for (int i = 0; i < poses.length; i++) {
            if (i >= runtime.body.legs.size()) {
                poses[i] = LegPose.fallback(i);
                continue;
            }
            ProceduralSpiderLeg leg = runtime.body.legs.get(i);
            if (leg.isMoving) {
                proceduralMovingFeet++;
            }
            // A leg whose target is not grounded counts as stranded, or searching, even while it
            // is still moving.
            if (!leg.target.grounded) {
                proceduralSearchingFeet++;
            }
            if (leg.isGrounded()) {
                proceduralValidFeet++;
            }
            List<PVec> points = runtime.chainPoints(i);
            if (points.size() < 2) {
                poses[i] = LegPose.fallback(i);
                continue;
            }
            // Each joint is taken from the chain and mapped into the yaw-only local space. With
            // exactly five chain points these are the points themselves. Otherwise they are
            // samples at 0, 25, 50, 75 and 100 percent of the chain's length.
            Vec3 hip = proceduralLocal(runtime, renderOrientation, chainPoint(points, 0, 0.0));
            Vec3 upper = proceduralLocal(runtime, renderOrientation, chainPoint(points, 1, 0.25));
            Vec3 knee = proceduralLocal(runtime, renderOrientation, chainPoint(points, 2, 0.50));
            Vec3 ankle = proceduralLocal(runtime, renderOrientation, chainPoint(points, 3, 0.75));
            Vec3 foot = proceduralLocal(runtime, renderOrientation, chainPoint(points, 4, 1.0));
            PVec worldNormal = leg.anchorNormal();
            // Falls back to the runtime's overall surface normal when the leg has no anchor
            // normal.
            Vec3 localNormal = proceduralLocalDirection(renderOrientation, worldNormal == null ? runtime.surfaceNormal() : worldNormal);
            poses[i] = new LegPose(hip, upper, knee, ankle, foot, localNormal, leg.isGrounded(), leg.chain.lastTargetReachable());
        }
        // Recovery is flagged when the runtime has no physical grip, any foot is stranded, or
        // fewer feet support the body than the runtime requires.
        lastRecoveryNeeded = !runtime.hasPhysicalGrip()
                || proceduralSearchingFeet > 0
                || proceduralSupportingFeet < runtime.requiredGripFeet();
        lastGaitDecision = "procedural grounded=" + proceduralValidFeet
                + ", supporting=" + proceduralSupportingFeet
                + ", moving=" + proceduralMovingFeet
                + ", stranded=" + proceduralSearchingFeet;
    }

    /**
     * Runs one native step, and the order of the phases matters. Anchors are refreshed first, so
     * swing and acquisition checks see current foot positions. Swings advance next, so a foot that
     * finishes and fails to plant becomes SEARCHING in time for the retry loop. The gait decision
     * comes after that, and poses are solved last.
     */
    public void tick(CaveStalkerEntity spider) {
        proceduralMode = false;
        proceduralRuntime = null;
        bodyPose.beginTick();
        // Probe counters are reset each tick so lastRaycasts and lastRejectedTargets report only
        // this tick's work.
        probe.resetCounters();
        SpiderCrawlFrame frame = flatFrame(spider);

        // Refresh planted feet to the current surface geometry; an anchor that is no longer
        // solid or usable from the current body position sends the leg back to searching.
        for (SpiderLeg leg : legs) {
            // Uninitialized legs get their first anchor, or a search start, here and skip the
            // refresh logic below.
            if (!leg.initialized) {
                acquireOrSearch(spider, frame, leg, true);
                continue;
            }

            if (!leg.hasValidAnchor()) {
                continue;
            }

            // Refresh the planted position after body motion.
            leg.footWorld = leg.anchor.worldPosition;
            leg.plantedFootWorld = leg.anchor.worldPosition;

            // The block check is staggered. A leg is probed only when the entity's f_19797_ value
            // modulo 8 equals its index, so at most one leg index pays for this probe per value.
            // The geometry check beside it runs every tick.
            boolean blockInvalid = spider.f_19797_ % 8 == leg.index && !probe.isAnchorStillValid(spider, leg.anchor);
            if (blockInvalid || !anchorGeometryUsable(frame, leg)) {
                leg.search(leg.footWorld);
            }
        }

        // Continue current swings after planted feet have been refreshed.
        for (SpiderLeg leg : legs) {
            if (leg.isMoving()) continueStep(spider, frame, leg);
        }

        // A SEARCHING leg retries acquiring an anchor every tick.
        for (SpiderLeg leg : legs) {
            if (leg.state == LegState.SEARCHING) acquireOrSearch(spider, frame, leg, true);
        }

        lastRecoveryNeeded = needsSupportRecovery(spider);
        // A new gait phase starts only when no foot is mid-swing, movement is wanted, and at least
        // five anchors are valid.
        if (movingFeet() == 0 && spider.locomotionController().puppet().hasDesiredMovement()
                && validPlantedFeet() >= 5) {
            maybeStartGaitPhase(spider, frame);
        } else {
            lastGaitDecision = "skip desired=" + spider.locomotionController().puppet().hasDesiredMovement()
                    + ", moving=" + movingFeet() + ", valid=" + validPlantedFeet() + ", recovery=" + lastRecoveryNeeded;
        }

        solvePoses(spider);
    }

    /**
     * The body pose is updated from the legs before its frame is read. The IK solver therefore
     * places every leg relative to the same updated frame, and it receives the leg's previous
     * pose.
     */
    public void solvePoses(CaveStalkerEntity spider) {
        bodyPose.update(spider, legs, probe);
        renderFrame = bodyPose.frame();
        for (SpiderLeg leg : legs) {
            poses[leg.index] = SpiderIKSolver.solve(renderFrame, leg, poses[leg.index]);
        }
    }

    /**
     * Returns the live array, so callers see later updates in place.
     */
    public LegPose[] poses() { return poses; }
    /**
     * In procedural mode this reports how many slots were filled from runtime legs, which is
     * capped at the pose array length.
     */
    public int activeLegCount() { return proceduralMode ? proceduralActiveLegCount : StalkerTuning.LEG_COUNT; }
    public boolean proceduralMode() { return proceduralMode; }
    public List<SpiderLeg> legs() { return Collections.unmodifiableList(legs); }
    /**
     * Both conversions use the frame from the last solvePoses or syncFromProcedural. The spider
     * argument is not read.
     */
    public Vec3 localToWorld(CaveStalkerEntity spider, Vec3 local) { return renderFrame.localToWorld(local); }
    public Vec3 worldToLocal(CaveStalkerEntity spider, Vec3 world) { return renderFrame.worldToLocal(world); }
    public float bodyPitch(float partialTick) { return proceduralMode ? proceduralBodyPitch : bodyPose.bodyPitch(partialTick); }
    public float bodyRoll(float partialTick) { return proceduralMode ? proceduralBodyRoll : bodyPose.bodyRoll(partialTick); }
    public int lastRaycasts() { return probe.lastRaycasts(); }
    public int lastRejectedTargets() { return probe.lastRejected(); }
    /**
     * In procedural mode the phase comes from the runtime rather than the local phase counter.
     */
    public int gaitPhase() { return proceduralMode && proceduralRuntime != null ? proceduralRuntime.gaitPhase() : gaitPhase; }
    public boolean lastRecoveryNeeded() { return lastRecoveryNeeded; }
    public String lastGaitDecision() { return lastGaitDecision; }
    public String probeSummary() {
        if (proceduralMode) {
            // These are ForgeWorldProbe's own counters, read statically rather than from this
            // rig's probe.
            return "procedural-rays=" + ForgeWorldProbe.raycasts()
                    + ", hits=" + ForgeWorldProbe.hits()
                    + ", misses=" + ForgeWorldProbe.misses();
        }
        return probe.lastProbeSummary();
    }

    /**
     * Builds one " | "-separated entry per native leg. Reach and drift are measured against a flat
     * frame built fresh here, and they print -1.00 when the leg has no valid anchor. sideLocal is
     * the foot's local x multiplied by the leg's side, so positive means the foot lies on the
     * leg's own side of the body.
     */
    public String legDiagnosticSummary(CaveStalkerEntity spider) {
        if (proceduralMode && proceduralRuntime != null) return proceduralLegDiagnosticSummary(proceduralRuntime);
        SpiderCrawlFrame frame = flatFrame(spider);
        StringBuilder out = new StringBuilder();
        for (SpiderLeg leg : legs) {
            if (leg.index > 0) out.append(" | ");
            Vec3 hip = frame.localToWorld(leg.hipLocal);
            Vec3 ideal = idealWorld(spider, frame, leg);
            double reach = leg.anchor.valid ? hip.m_82554_(leg.anchor.worldPosition) : -1.0;
            double drift = leg.anchor.valid ? leg.anchor.worldPosition.m_82554_(ideal) : -1.0;
            Vec3 localFoot = frame.worldToLocal(leg.footWorld);
            out.append(leg.index).append(":").append(leg.state)
                    .append(", valid=").append(leg.hasValidAnchor())
                    .append(", anchor=").append(leg.anchor.valid)
                    .append(", sideLocal=").append(fmt(localFoot.f_82479_ * leg.side))
                    .append(", reach=").append(fmt(reach))
                    .append(", drift=").append(fmt(drift))
                    .append(", foot=(").append(fmt(leg.footWorld.f_82479_)).append(",").append(fmt(leg.footWorld.f_82480_)).append(",").append(fmt(leg.footWorld.f_82481_)).append(")");
        }
        return out.toString();
    }

    /**
     * Summarizes the runtime's grip state, then lists each runtime leg. Unlike the render poses,
     * local foot positions here use the inverse of the full orientation, not the yaw-only one.
     */
    private static String proceduralLegDiagnosticSummary(ProceduralSpiderRuntime runtime) {
        StringBuilder out = new StringBuilder();out.append("grip=").append(runtime.hasPhysicalGrip())
                .append(" need=").append(runtime.requiredGripFeet())
                .append(" supporting=").append(runtime.supportingLegCount())
                .append(" lowSupport=").append(runtime.lowSupportTicks())
                .append(" airborne=").append(runtime.airborneTicks())
                .append(" reachScale=").append(fmt(runtime.lastBodyReachScale()))
                .append(" :: ");
        Quaternionf inverse = new Quaternionf(runtime.orientation).invert();
        for (ProceduralSpiderLeg leg : runtime.body.legs) {
            if (leg.index > 0) out.append(" | ");
            PVec localFoot = leg.endEffector.copy().subtract(runtime.position).rotate(inverse);
            PVec localRest = leg.restPosition == null ? null : leg.restPosition.copy().subtract(runtime.position).rotate(inverse);
            // The side sign comes from the rest position's local x. A leg without a rest position
            // is treated as positive.
            double sideSign = localRest == null || localRest.x >= 0.0 ? 1.0 : -1.0;
            double reach = leg.attachmentPosition == null ? -1.0 : leg.attachmentPosition.distance(leg.endEffector);
            double drift = leg.restPosition == null ? -1.0 : leg.restPosition.distance(leg.endEffector);
            boolean ikReachable = leg.chain.lastTargetReachable();
            // MOVING takes precedence, so a moving leg is never reported as PLANTED or SEARCHING.
            String state = leg.isMoving ? "MOVING" : leg.isGrounded() ? "PLANTED" : "SEARCHING";
            String anchor = "none";
            // The anchor is printed as face@x,y,z only when the target is grounded and has both a
            // block position and a face. Otherwise it prints "none".
            if (leg.target != null && leg.target.grounded && leg.target.blockPos != null && leg.target.face != null) {
                anchor = leg.target.face.m_122433_() + "@"
                        + leg.target.blockPos.m_123341_() + ","
                        + leg.target.blockPos.m_123342_() + ","
                        + leg.target.blockPos.m_123343_();
            }
            out.append(leg.index).append(":").append(state)
                    .append(", grounded=").append(leg.isGrounded())
                    .append(", anchor=").append(anchor)
                    .append(", sideLocal=").append(fmt(localFoot.x * sideSign))
                    .append(", reach=").append(fmt(reach))
                    .append(", drift=").append(fmt(drift))
                    .append(", ik=").append(ikReachable)
                    .append(", ikMiss=").append(leg.ikFailureTicks())
                    .append(", step=").append(fmt(leg.stepProgress()))
                    .append(", mode=").append(leg.stepMode())
                    .append(", swingLag=").append(fmt(leg.swingLagFraction()))
                    .append(", retargets=").append(leg.stepRetargetCount())
                    .append(", support=").append(runtime.legSupportsCurrentSurface(leg))
                    .append(", ").append(leg.candidateDiagnostic())
                    .append(", foot=(").append(fmt(leg.endEffector.x)).append(",")
                    .append(fmt(leg.endEffector.y)).append(",")
                    .append(fmt(leg.endEffector.z)).append(")");
        }
        return out.toString();
    }
    public int movingFeet() {
        if (proceduralMode) return proceduralMovingFeet;
        int count = 0;
        for (SpiderLeg leg : legs) if (leg.isMoving()) count++;
        return count;
    }
    public int searchingFeet() {
        if (proceduralMode) return proceduralSearchingFeet;
        int count = 0;
        for (SpiderLeg leg : legs) if (leg.state == LegState.SEARCHING) count++;
        return count;
    }
    public int validPlantedFeet() {
        // In procedural mode this returns the supporting count from the runtime, not the grounded
        // count, so the five-foot rules use support rather than contact.
        if (proceduralMode) return proceduralSupportingFeet;
        int count = 0;
        for (SpiderLeg leg : legs) if (leg.hasValidAnchor()) count++;
        return count;
    }
    /**
     * Procedural mode collects end effectors of legs that support the current surface. Native mode
     * collects valid anchor positions.
     */
    public List<Vec3> supportingFootPositionsWorld() {
        List<Vec3> feet = new ArrayList<>();
        if (proceduralMode && proceduralRuntime != null) {
            for (ProceduralSpiderLeg leg : proceduralRuntime.body.legs) {
                if (proceduralRuntime.legSupportsCurrentSurface(leg)) feet.add(leg.endEffector.toVec3());
            }
            return feet;
        }
        for (SpiderLeg leg : legs) if (leg.hasValidAnchor()) feet.add(leg.anchor.worldPosition);
        return feet;
    }
    /**
     * Averages the anchor normals of the supporting feet. When no foot qualifies, or the normals
     * cancel out (for example one facing up and one facing down), it returns straight up.
     */
    public Vec3 supportingSurfaceNormalWorld() {
        if (proceduralMode && proceduralRuntime != null) {
            PVec normal = proceduralRuntime.averageSupportingNormal();
            return normal == null || normal.isZero() ? new Vec3(0, 1, 0) : normal.toVec3().m_82541_();
        }
        Vec3 sum = Vec3.f_82478_;
        int count = 0;
        for (SpiderLeg leg : legs) {
            if (!leg.hasValidAnchor()) continue;
            sum = sum.m_82549_(leg.anchor.worldNormal);
            count++;
        }
        if (count == 0 || sum.m_82556_() < 1.0e-8) return new Vec3(0, 1, 0);
        return sum.m_82541_();
    }

    /**
     * Tests a translation only. The proposed frame keeps the current axes and moves the origin by
     * bodyMove. The move is accepted if at least five currently valid anchors stay within 2.024
     * reach of their hip and lie more than 0.12 onto their own side. Both limits are stricter than
     * anchorGeometryUsable's 2.112 and 0.08.
     */
    public boolean supportsBodyMove(CaveStalkerEntity spider, Vec3 bodyMove) {
        SpiderCrawlFrame current = flatFrame(spider);
        SpiderCrawlFrame proposed = new SpiderCrawlFrame(spider.m_20182_().m_82549_(bodyMove), current.right, current.up, current.forward);
        int validAfterMove = 0;
        for (SpiderLeg leg : legs) {
            if (!leg.hasValidAnchor()) continue;
            Vec3 hip = proposed.localToWorld(leg.hipLocal);
            double reach = hip.m_82554_(leg.anchor.worldPosition);
            Vec3 footLocal = proposed.worldToLocal(leg.anchor.worldPosition);
            if (reach <= 2.024 && footLocal.f_82479_ * leg.side > 0.12) validAfterMove++;
        }
        return validAfterMove >= 5;
    }

    /**
     * True as soon as any of three conditions holds: fewer than five valid anchors, any leg still
     * searching, or any leg needing an emergency step. The emergency check also covers anchorless
     * legs.
     */
    public boolean needsSupportRecovery(CaveStalkerEntity spider) {
        SpiderCrawlFrame frame = flatFrame(spider);
        if (validPlantedFeet() < 5) return true;
        for (SpiderLeg leg : legs) {
            if (leg.state == LegState.SEARCHING) return true;
            if (legNeedsEmergencyStep(spider, frame, leg)) return true;
        }
        return false;
    }

    /**
     * Builds an upright frame whose forward axis is a horizontal heading. The heading is taken
     * from the desired movement, then from body velocity when the desired direction's m_165925_
     * value is at most 0.0004, then from the entity's m_146908_ angle. When all of these flatten
     * to near zero, +Z is used.
     */
    private SpiderCrawlFrame flatFrame(CaveStalkerEntity spider) {
        Vec3 hint = spider.locomotionController().puppet().desiredMoveDirection();
        if (hint.m_165925_() <= 0.0004) hint = spider.locomotionController().puppet().bodyVelocity();
        hint = new Vec3(hint.f_82479_, 0.0, hint.f_82481_);
        if (hint.m_82556_() < 0.0001) hint = Vec3.m_82498_(0.0F, spider.m_146908_()).m_82542_(1, 0, 1);
        if (hint.m_82556_() < 0.0001) hint = new Vec3(0, 0, 1);
        return SpiderCrawlFrame.from(spider, new Vec3(0, 1, 0), hint.m_82541_());
    }

    /**
     * Probes for an anchor near the leg's ideal spot. On failure, a leg that has been initialized
     * searches from its current foot, and a new leg searches from the ideal spot.
     */
    private void acquireOrSearch(CaveStalkerEntity spider, SpiderCrawlFrame frame, SpiderLeg leg, boolean allowLongStep) {
        Vec3 ideal = idealWorld(spider, frame, leg);
        SpiderFootAnchor anchor = probe.findFlatAnchor(spider, frame, leg, ideal, legs, allowLongStep);
        if (anchor.valid) leg.plant(anchor);
        else leg.search(leg.initialized ? leg.footWorld : ideal);
    }

    private void maybeStartGaitPhase(CaveStalkerEntity spider, SpiderCrawlFrame frame) {
        // A successful recovery replaces the normal phase for this tick and restarts the phase
        // cooldown. The phase index is not advanced.
        if (lastRecoveryNeeded && startRecoveryStep(spider, frame)) {
            lastPhaseTick = spider.f_19797_;
            return;
        }

        // Ticks between phases: 6 for STALK, 3 for BURST, 4 for any other gait.
        int interval = spider.gait() == StalkerGait.STALK ? 6 : (spider.gait() == StalkerGait.BURST ? 3 : 4);
        if (spider.f_19797_ - lastPhaseTick < interval) {
            lastGaitDecision = "cooldown tickDelta=" + (spider.f_19797_ - lastPhaseTick) + "/" + interval
                    + ", phase=" + gaitPhase + ", valid=" + validPlantedFeet() + ", recovery=" + lastRecoveryNeeded;
            return;
        }
        int[] phase = GAIT_PHASES[gaitPhase];
        int validBefore = validPlantedFeet();
        int started = 0;
        StringBuilder decision = new StringBuilder("phase=").append(gaitPhase)
                .append(", validBefore=").append(validBefore)
                .append(", recovery=").append(lastRecoveryNeeded);
        // Each leg in the phase is checked in order: its own step cooldown, then whether it needs
        // a step, then the support budget. Only after those does the probe run.
        for (int index : phase) {
            SpiderLeg leg = legs.get(index);
            decision.append(" L").append(index).append("[");
            if (spider.f_19797_ - leg.lastStepTick < StalkerTuning.MIN_STEP_INTERVAL) { decision.append("cooldown]"); continue; }
            if (!legNeedsStep(spider, frame, leg)) {
                decision.append("no-need]");
                continue;
            }
            boolean recoveryStep = false;
            int minimumAfterLift = 5;
            // Lifting a planted leg must leave at least five valid anchors. Each started step uses
            // one from the budget. With validBefore 7, both legs of a phase can lift (6 and then 5
            // remain). With validBefore 6, the first lifts (5 remain) and the second is blocked
            // (4).
            if (leg.hasValidAnchor() && validBefore - started - 1 < minimumAfterLift) {
                decision.append("blocked-support minAfter=").append(minimumAfterLift).append("]");
                continue;
            }
            SpiderFootAnchor target = probe.findFlatAnchor(spider, frame, leg, idealWorld(spider, frame, leg), legs, recoveryStep);
            if (target.valid) {
                leg.beginStep(spider, target);
                started++;
                decision.append("step recovery=").append(recoveryStep).append("]");
            } else if (recoveryStep) {
                // If no reachable surface exists, keep the foot searching.
                leg.search(leg.footWorld);
                started++;
                decision.append("search recovery]");
            } else if (!leg.hasValidAnchor()) {
                leg.search(leg.footWorld);
                decision.append("search-no-anchor]");
            } else {
                decision.append("no-target]");
            }
        }
        // The phase advances and the cooldown restarts even when no leg started, so a pair with
        // nothing to do still passes its turn.
        gaitPhase = (gaitPhase + 1) % GAIT_PHASES.length;
        lastPhaseTick = spider.f_19797_;
        lastGaitDecision = decision.append(", started=").append(started).toString();
    }

    /**
     * Gathers every leg that is off cooldown and needs recovery, then sorts them by urgency from
     * highest down. At most two legs are started. Returning true tells maybeStartGaitPhase that
     * the tick was spent on recovery.
     */
    private boolean startRecoveryStep(CaveStalkerEntity spider, SpiderCrawlFrame frame) {
        int validBefore = validPlantedFeet();
        StringBuilder decision = new StringBuilder("recovery-all validBefore=").append(validBefore);
        List<SpiderLeg> needyLegs = new ArrayList<>();
        for (SpiderLeg leg : legs) {
            if (spider.f_19797_ - leg.lastStepTick < StalkerTuning.MIN_STEP_INTERVAL) {
                decision.append(" L").append(leg.index).append("[cooldown]");
                continue;
            }
            if (!legNeedsRecoveryStep(spider, frame, leg)) {
                decision.append(" L").append(leg.index).append("[ok]");
                continue;
            }
            needyLegs.add(leg);
        }

        needyLegs.sort(Comparator.comparingDouble((SpiderLeg leg) -> legRecoveryUrgency(spider, frame, leg)).reversed());
        int started = 0;
        for (SpiderLeg leg : needyLegs) {
            if (started >= 2) break;

            // A valid-but-bad support foot may be lifted only if enough of the other valid
            // feet remain.  Feet without a valid anchor do not consume this budget.
            if (leg.hasValidAnchor() && validBefore - started - 1 < 5) {
                decision.append(" L").append(leg.index).append("[blocked-support]");
                continue;
            }

            SpiderFootAnchor target = probe.findFlatAnchor(spider, frame, leg, idealWorld(spider, frame, leg), legs, true);
            if (target.valid) {
                leg.beginStep(spider, target);
                started++;
                decision.append(" L").append(leg.index).append("[step-long]");
            } else if (started == 0) {
                leg.search(leg.hasValidAnchor() ? leg.footWorld : idealWorld(spider, frame, leg));
                started++;
                decision.append(" L").append(leg.index).append("[search-long]");
            } else {
                decision.append(" L").append(leg.index).append("[no-target]");
            }
        }

        lastGaitDecision = decision.append(" started=").append(started).toString();
        return started > 0;
    }

    /**
     * Anchorless legs score 1000 plus their index, so they always sort ahead of anchored legs, and
     * higher indices come first among them. Anchored legs score drift, plus 2.25 per unit of reach
     * beyond 1.496, plus 2 when the foot is not more than 0.12 onto its own side. For example,
     * drift 0.5 and reach 1.8 give 0.5 + 0.684 = 1.184.
     */
    private double legRecoveryUrgency(CaveStalkerEntity spider, SpiderCrawlFrame frame, SpiderLeg leg) {
        if (!leg.hasValidAnchor()) return 1_000.0 + leg.index;
        Vec3 ideal = idealWorld(spider, frame, leg);
        Vec3 hip = frame.localToWorld(leg.hipLocal);
        Vec3 footLocal = frame.worldToLocal(leg.anchor.worldPosition);
        double drift = leg.anchor.worldPosition.m_82554_(ideal);
        double reach = hip.m_82554_(leg.anchor.worldPosition);
        double reachPressure = Math.max(0.0, reach - 1.496) * 2.25;
        double sidePressure = footLocal.f_82479_ * leg.side <= 0.12 ? 2.0 : 0.0;
        return drift + reachPressure + sidePressure;
    }

    /**
     * A routine step is wanted for three cases: no anchor, unusable anchor geometry, or a foot
     * that has moved too far. That means drift from the ideal spot over 1.08, or reach over 1.848.
     */
    private boolean legNeedsStep(CaveStalkerEntity spider, SpiderCrawlFrame frame, SpiderLeg leg) {
        if (!leg.hasValidAnchor()) return true;
        if (!anchorGeometryUsable(frame, leg)) return true;
        Vec3 ideal = idealWorld(spider, frame, leg);
        Vec3 hip = frame.localToWorld(leg.hipLocal);
        double drift = leg.anchor.worldPosition.m_82554_(ideal);
        double reach = hip.m_82554_(leg.anchor.worldPosition);
        return drift > 1.08 || reach > 1.8479999999999996;
    }

    private boolean legNeedsRecoveryStep(CaveStalkerEntity spider, SpiderCrawlFrame frame, SpiderLeg leg) {
        return leg.state == LegState.SEARCHING || !leg.hasValidAnchor() || legNeedsEmergencyStep(spider, frame, leg);
    }

    /**
     * Emergency limits are looser than the routine ones. A foot more than 0.04 past the body
     * midline toward the other side triggers a step, as do drift over 3.1 or reach over 2.167.
     */
    private boolean legNeedsEmergencyStep(CaveStalkerEntity spider, SpiderCrawlFrame frame, SpiderLeg leg) {
        if (!leg.hasValidAnchor()) return true;
        Vec3 hip = frame.localToWorld(leg.hipLocal);
        Vec3 footLocal = frame.worldToLocal(leg.anchor.worldPosition);
        if (footLocal.f_82479_ * leg.side <= -0.04) return true;
        Vec3 ideal = idealWorld(spider, frame, leg);
        double drift = leg.anchor.worldPosition.m_82554_(ideal);
        double reach = hip.m_82554_(leg.anchor.worldPosition);
        return drift > 3.1 || reach > 2.167;
    }

    /**
     * Usable means reach of at most 2.112 and more than 0.08 onto the leg's own side. tick sends a
     * planted leg to search when this fails.
     */
    private boolean anchorGeometryUsable(SpiderCrawlFrame frame, SpiderLeg leg) {
        if (!leg.hasValidAnchor()) return false;
        Vec3 hip = frame.localToWorld(leg.hipLocal);
        Vec3 footLocal = frame.worldToLocal(leg.anchor.worldPosition);
        double reach = hip.m_82554_(leg.anchor.worldPosition);
        return reach <= 2.1119999999999997 && footLocal.f_82479_ * leg.side > 0.08;
    }

    /**
     * The target spot is the leg's rest position in the given frame. When the horizontal part of
     * the desired direction is not near zero, it is moved 0.36 along that direction, so feet land
     * ahead of the body while it travels.
     */
    private Vec3 idealWorld(CaveStalkerEntity spider, SpiderCrawlFrame frame, SpiderLeg leg) {
        Vec3 ideal = frame.localToWorld(leg.restLocal);
        Vec3 desired = spider.locomotionController().puppet().desiredMoveDirection();
        Vec3 flatDesired = new Vec3(desired.f_82479_, 0.0, desired.f_82481_);
        if (flatDesired.m_82556_() > 0.0004) {
            ideal = ideal.m_82549_(flatDesired.m_82541_().m_82490_(0.36));
        }
        return ideal;
    }

    /**
     * Steps last 4 ticks under BURST, otherwise StalkerTuning.STEP_DURATION. Progress t is eased
     * with smoothstep, and a sine arc lifts the foot. At t = 0.5 the eased value is 0.5 and the
     * arc is at full STEP_ARC_HEIGHT. With BURST, elapsed ticks 1 to 4 give t of 0.25 (LIFTING),
     * 0.5 and 0.75 (SWINGING), then 1.0 (PLACING).
     */
    private void continueStep(CaveStalkerEntity spider, SpiderCrawlFrame frame, SpiderLeg leg) {
        int duration = spider.gait() == StalkerGait.BURST ? 4 : StalkerTuning.STEP_DURATION;
        float t = Mth.m_14036_((float) (spider.f_19797_ - leg.stepStartTick) / duration, 0.0F, 1.0F);
        leg.stepT = t;
        double eased = t * t * (3.0 - 2.0 * t);
        double arc = Math.sin(t * Math.PI) * StalkerTuning.STEP_ARC_HEIGHT;
        leg.previousFootWorld = leg.footWorld;
        leg.footWorld = lerp(leg.stepStartWorld, leg.stepEndWorld, eased).m_82520_(0.0, arc, 0.0);
        leg.normalWorld = new Vec3(0, 1, 0);
        leg.state = t < 0.30F ? LegState.LIFTING : t < 0.78F ? LegState.SWINGING : LegState.PLACING;
        // On completion the foot plants on its target only if the probe still accepts that anchor.
        // Otherwise it probes afresh, which may leave it SEARCHING.
        if (t >= 1.0F) {
            if (leg.stepTargetAnchor.valid && probe.isAnchorStillValid(spider, leg.stepTargetAnchor)) leg.plant(leg.stepTargetAnchor);
            else acquireOrSearch(spider, frame, leg, true);
        }
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(Mth.m_14139_(t, a.f_82479_, b.f_82479_), Mth.m_14139_(t, a.f_82480_, b.f_82480_), Mth.m_14139_(t, a.f_82481_, b.f_82481_));
    }

    /**
     * Moves a runtime world point into render-local space. It subtracts the body position, undoes
     * the yaw-only rotation, divides by the applied scale (floored at 0.1), and negates z to match
     * the render's local axis convention.
     */
    private static Vec3 proceduralLocal(ProceduralSpiderRuntime runtime, Quaternionf renderOrientation, PVec world) {
        PVec local = world.copy().subtract(runtime.position).rotate(new Quaternionf(renderOrientation).invert());
        double renderScale = Math.max(0.1, runtime.appliedScale);
        return new Vec3(local.x / renderScale, local.y / renderScale, -local.z / renderScale);
    }

    private static Vec3[] keepProceduralJointsOutward(int index, Vec3 rest, Vec3 foot, Vec3 upper, Vec3 knee, Vec3 ankle) {
        double side = renderedLegSide(index, rest, foot);
        double restSpread = Math.abs(StalkerTuning.REST_X[index]);
        double footSpread = Math.abs(foot.f_82479_);
        double spread = Math.max(0.92, Math.max(restSpread, footSpread));
        upper = keepJointOnSide(upper, side, Math.max(0.50, restSpread * 0.46));
        knee = keepJointOnSide(knee, side, Math.max(1.34, spread * 1.30));
        ankle = keepJointOnSide(ankle, side, Math.max(0.88, Math.max(restSpread * 0.76, footSpread * 0.88)));
        return new Vec3[] { upper, knee, ankle };
    }

    private static double renderedLegSide(int index, Vec3 rest, Vec3 foot) {
        return ProceduralLegLookup.isLeftLeg(index) ? -1.0 : 1.0;
    }

    private static Vec3 keepJointOnSide(Vec3 joint, double side, double minimumDistance) {
        double signed = joint.f_82479_ * side;
        if (signed >= minimumDistance) return joint;
        return new Vec3(side * minimumDistance, joint.f_82480_, joint.f_82481_);
    }

    /**
     * Samples a polyline by arc length. For example, with points (0,0,0), (1,0,0) and (1,3,0), the
     * total is 4 and fraction 0.5 targets 2. The first segment covers 1, and the second is entered
     * a third of the way along, giving (1,1,0). An empty list gives a fresh PVec. A chain of
     * near-zero length returns its last point.
     */
    private static PVec sampleChain(List<PVec> points, double fraction) {
        if (points.isEmpty()) return new PVec();
        if (points.size() == 1 || fraction <= 0.0) return points.get(0).copy();
        if (fraction >= 1.0) return points.get(points.size() - 1).copy();
        double total = 0.0;
        for (int i = 1; i < points.size(); i++) total += points.get(i - 1).distance(points.get(i));
        if (total < 1.0e-6) return points.get(points.size() - 1).copy();
        double target = total * fraction;
        double walked = 0.0;
        for (int i = 1; i < points.size(); i++) {
            PVec from = points.get(i - 1);
            PVec to = points.get(i);
            double length = from.distance(to);
            if (walked + length >= target) {
                double t = (target - walked) / Math.max(1.0e-6, length);
                return from.copy().lerp(to, t);
            }
            walked += length;
        }
        return points.get(points.size() - 1).copy();
    }

    /**
     * Five points map one-to-one to hip, upper, knee, ankle and foot. Other chain lengths are
     * resampled at the fallback fraction.
     */
    private static PVec chainPoint(List<PVec> points, int index, double fallbackFraction) {
        if (points.size() == 5) return points.get(index).copy();
        return sampleChain(points, fallbackFraction);
    }

    /**
     * Rotates a direction into the yaw-only local space and flips z the same way proceduralLocal
     * does. No scale is applied, since only the direction matters.
     */
    private static Vec3 proceduralLocalDirection(Quaternionf renderOrientation, PVec worldDirection) {
        PVec local = worldDirection.copy().rotate(new Quaternionf(renderOrientation).invert());
        return new Vec3(local.x, local.y, -local.z).m_82541_();
    }

    private static Vec3 proceduralDirection(Quaternionf orientation, PVec local) {
        PVec world = local.copy().rotate(orientation);
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * Rotates about Y by the entity's m_146908_ value, negated and converted from degrees. This
     * keeps the render frame level while the runtime orientation may tilt.
     */
    private static Quaternionf yawOnly(ProceduralSpiderRuntime runtime) {
        return new Quaternionf().rotationY((float) Math.toRadians(-runtime.entity.m_146908_()));
    }

    /**
     * Formats with two decimals in Locale.ROOT, so the diagnostics use '.' as the decimal
     * separator whatever the system locale.
     */
    private static String fmt(double value) { return String.format(Locale.ROOT, "%.2f", value); }
}

/*
 * Runs one entity's procedural leg walker each tick and exposes its state to the rest of the
 * entity. tick first makes sure a runtime matching the entity's scale and preset exists. On the
 * server it turns the stored target into a move intent, steps the runtime and pushes the foot
 * snapshot and rig pose; on the client it replays the server's foot snapshot or ticks locally.
 * Balance, fall recovery and the puppet are updated after either side, in that order. The setters
 * only store intent that the next server tick reads, the procedural* queries fall back to fixed
 * values while no runtime exists, and the option methods read and write gait settings by loosely
 * matched name.
 */
package net.dorvavan.cavestalker.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorvavan.cavestalker.common.procedural.LegPlan;
import net.dorvavan.cavestalker.common.procedural.PVec;
import net.dorvavan.cavestalker.common.procedural.ProceduralBodyPlan;
import net.dorvavan.cavestalker.common.procedural.ProceduralMath;
import net.dorvavan.cavestalker.common.procedural.ProceduralPivotMode;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderLeg;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderRuntime;
import net.dorvavan.cavestalker.common.procedural.SegmentPlan;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the spider's procedural IK walker, stepping the simulation every tick.
 */
public final class SpiderLocomotionController {
    /**
     * Helpers kept for the controller's whole life; unlike the runtime they are never rebuilt, and
     * tick updates them after each runtime step.
     */
    private final SpiderBodyPuppet puppet = new SpiderBodyPuppet();
    private final SpiderBalanceController balance = new SpiderBalanceController();
    private final SpiderFallRecoveryController fallRecovery = new SpiderFallRecoveryController();
    /**
     * Built lazily by runtime(spider); null until the first tick or after resetProceduralRuntime,
     * and the query methods then return fallback values.
     */
    private ProceduralSpiderRuntime runtime;
    /**
     * Scale and preset key the runtime was built for; -1 and null never match a real clamped scale
     * or a built key, so the first call always builds.
     */
    private double runtimeScale = -1.0;
    private String runtimePresetKey;
    /**
     * Last target from setDesiredTarget, never null once set there; it is only driven toward while
     * hasDesiredMovement is true.
     */
    private Vec3 desiredTarget = Vec3.f_82478_;
    private double desiredSpeed;
    private boolean hasDesiredMovement;
    /**
     * Reset to zero by every setDesiredTarget and clearDesiredMovement call, so setClimbVertical
     * must come after setDesiredTarget to have any effect.
     */
    private double climbVertical;
    /**
     * Only TARGET changes stopDistance (to sourceTargetDistance); DIRECTION and NONE use the
     * scaled default.
     */
    private SourceControlMode sourceControlMode = SourceControlMode.NONE;
    private double sourceTargetDistance;
    private boolean frozen;
    private boolean forceGallop;
    // Set by requestLegReacquire; the entity's orientation is written onto the procedural body
    // and the legs are re-seeded on the next server tick.
    private boolean pendingReorient;
    /**
     * Horizontal displacement of the entity over the last server tick; the client branch never
     * updates it.
     */
    private Vec3 lastBodyVelocity = Vec3.f_82478_;

    /**
     * Called once per tick on both sides. The runtime is fetched first so that a size or preset
     * change rebuilds it before it steps.
     */
    public void tick(CaveStalkerEntity spider, SpiderLegRig rig) {
        ProceduralSpiderRuntime runtime = runtime(spider);
        // Server branch: the entity's own navigation is stopped so it cannot steer against the
        // runtime, and the entity's motion is zeroed after the step so no leftover motion is
        // carried on.
        if (!spider.m_9236_().f_46443_) {
            spider.m_21573_().m_26573_();
            serverTick(spider, rig, runtime);
            spider.m_20256_(Vec3.f_82478_);
        } else {
            clientTick(spider, rig, runtime);
        }
        // beginTick must run before balance.update, and fallRecovery.update reads the balance just
        // computed, so this order has to be kept; the puppet syncs last from the entity's final
        // state.
        fallRecovery.beginTick();
        balance.update(spider, rig);
        fallRecovery.update(spider, balance);
        puppet.syncFromEntity(spider);
    }

    private void serverTick(CaveStalkerEntity spider, SpiderLegRig rig, ProceduralSpiderRuntime runtime) {
        // Pulls the entity's position into the runtime while keeping the runtime's own velocity,
        // unlike the plain sync used on the client.
        runtime.syncFromEntityPreservingVelocity();
        // Gallop is decided again every tick: forced through setForceGallop, or whenever the
        // entity's gait is BURST.
        runtime.gallop = forceGallop || spider.gait() == StalkerGait.BURST;
        if (pendingReorient) {
            runtime.orientation.set(spider.proceduralOrientation());
            runtime.preferredOrientation.set(spider.proceduralOrientation());
            runtime.syncGravityFromOrientation();
            // Re-seed the legs against the orientation just written so the IK starts solving
            // on the right surface.
            runtime.splayLegs();
            pendingReorient = false;
        }
        Vec3 before = spider.m_20182_();
        // frozen() also counts a frozen puppet, so either freeze stops driving.
        boolean wantsMove = hasDesiredMovement && !frozen() && desiredTarget != null;
        if (wantsMove) {
            double horizontalDistance = runtime.position.horizontalDistance(PVec.from(desiredTarget));
            // Driving continues while farther than stopDistance horizontally, or while
            // climbVertical is above the climb threshold even inside that distance. Example: with
            // a stop distance of 1.91, a target 5 blocks away drives; at 1.5 blocks it drives only
            // while climbing.
            boolean keepDriving = horizontalDistance > stopDistance(spider) || climbVertical > StalkerTuning.CLIMB_KEEP_DRIVING_VERTICAL;
            // The target is passed even when keepDriving is false; only the flag differs.
            runtime.setMoveIntent(PVec.from(desiredTarget), keepDriving);
        } else {
            runtime.setMoveIntent(null, false);
        }
        runtime.tick();
        // Published after the step, so the client's applyProceduralFootSnapshot sees this tick's
        // stepped feet.
        spider.publishProceduralFootSnapshot(runtime);
        rig.syncFromProcedural(spider, runtime);
        Vec3 end = spider.m_20182_();
        // Y is dropped. Example: moving from (10, 64, 5) to (10.3, 64.5, 4.9) gives (0.3, 0,
        // -0.1).
        lastBodyVelocity = new Vec3(end.f_82479_ - before.f_82479_, 0.0, end.f_82481_ - before.f_82481_);
    }

    private void clientTick(CaveStalkerEntity spider, SpiderLegRig rig, ProceduralSpiderRuntime runtime) {
        // Plain sync, without the velocity-preserving variant the server uses.
        runtime.syncFromEntity();
        // Replay the server's foot snapshot when one is available; otherwise the legs track
        // the body locally.
        if (spider.applyProceduralFootSnapshot(runtime)) {
            runtime.tickClientFromRemoteSnapshot();
        } else {
            runtime.tickClient();
        }
        rig.syncFromProcedural(spider, runtime);
    }

    /**
     * Faces the target and walks at the gait's top speed until inside distance plus braking
     * distance, then walks with a zero vector. Braking distance is v²/(2a): speed 0.4 and
     * acceleration 0.08 give 1.0, so with distance 2 it only walks beyond 3 blocks. A non-positive
     * acceleration gives no braking margin and avoids dividing by zero.
     */
    private void applyTargetBehaviour(ProceduralSpiderRuntime runtime, Vec3 origin, Vec3 target, double distance) {
        // The direction is normalized in 3D, while the stop check below uses horizontal distance
        // only.
        PVec direction = PVec.from(target).subtract(runtime.position).normalize();
        runtime.rotateTowards(direction);
        double currentSpeed = runtime.velocity.length();
        double moveAcceleration = runtime.gait().moveAcceleration;
        double decelerateDistance = moveAcceleration <= 0.0
                ? 0.0
                : currentSpeed * currentSpeed / (2.0 * moveAcceleration);
        double currentDistance = runtime.position.horizontalDistance(PVec.from(target));
        if (currentDistance > distance + decelerateDistance) {
            runtime.walkAt(direction.copy().multiply(runtime.gait().maxSpeed));
        } else {
            runtime.walkAt(new PVec());
        }
    }

    /**
     * In TARGET mode the caller's distance wins regardless of scale. Otherwise scale is clamped to
     * at least 0.3: scale 2 gives about 3.82, and scale 0.1 is treated as 0.3, giving about 0.57.
     */
    private double stopDistance(CaveStalkerEntity spider) {
        double scale = Math.max(0.3, spider.visualScale());
        if (sourceControlMode == SourceControlMode.TARGET) {
            return sourceTargetDistance;
        }
        return 1.9124999999999999 * scale;
    }

    private ProceduralSpiderRuntime runtime(CaveStalkerEntity spider) {
        double scale = Math.max(0.1, spider.visualScale());
        // The runtime is rebuilt when it is missing, was built for another entity, or the scale
        // moved by more than 0.001, so its leg geometry always matches the current size. Scales
        // below 0.1 are treated as 0.1. A change of preset, segment count or length (synced, so
        // clients see it too) also rebuilds it from the entity's preset.
        String presetKey = spider.proceduralPreset() + ":" + spider.proceduralSegmentCount() + ":" + spider.proceduralSegmentLength();
        if (runtime == null || runtime.entity != spider || Math.abs(scale - runtimeScale) > 0.001 || !presetKey.equals(runtimePresetKey)) {
            runtime = new ProceduralSpiderRuntime(spider, spider.proceduralPreset().create(spider.proceduralSegmentCount(), spider.proceduralSegmentLength()));
            runtimeScale = scale;
            runtimePresetKey = presetKey;
        }
        return runtime;
    }

    // 8 legs, 3 segments each.
    private static ProceduralBodyPlan buildBodyPlan() {
        ProceduralBodyPlan plan = new ProceduralBodyPlan();
        // Sideways offset of the leg roots from the body centre.
        final double rootX = 0.26;
        // {rootZ, restX, restZ, segmentLength}, mirrored onto left/right.
        double[][] pairs = {
                {-0.1, 1.0, -1.6, 1.1},
                {0.0, 1.3, -0.4, 1.0},
                {0.1, 1.3, 0.9, 1.1},
                {0.2, 1.1, 2.5, 1.6}
        };
        // Each row adds a left leg (root X and rest X negated) and then a right leg, so legs come
        // in left/right pairs in row order and both sides share rest Z and segment length.
        for (double[] p : pairs) {
            addLeg(plan, -rootX, p[0], -p[1], p[2], p[3]);
            addLeg(plan, rootX, p[0], p[1], p[2], p[3]);
        }
        return plan;
    }

    private static void addLeg(ProceduralBodyPlan plan, double rootX, double rootZ,
                               double restX, double restZ, double segmentLength) {
        // Root and rest points lie in the body's Y = 0 plane; all three segments share one length
        // and each starts pointing along FORWARD.
        PVec attachment = new PVec(rootX, 0.0, rootZ);
        PVec rest = new PVec(restX, 0.0, restZ);
        List<SegmentPlan> segments = new ArrayList<>(3);
        for (int s = 0; s < 3; s++) {
            segments.add(new SegmentPlan(segmentLength, ProceduralMath.FORWARD.copy()));
        }
        plan.legs.add(new LegPlan(attachment, rest, segments));
    }

    /**
     * Shorthand that passes a zero surface normal.
     */
    public void setDesiredTarget(Vec3 target, double speed) {
        setDesiredTarget(target, speed, Vec3.f_82478_);
    }

    public void setDesiredTarget(Vec3 target, double speed, Vec3 surfaceNormal) {
        // A null target is stored as the zero vector, but hasDesiredMovement stays false so that
        // point is never driven to; a speed of zero or below does the same.
        desiredTarget = target == null ? Vec3.f_82478_ : target;
        desiredSpeed = speed;
        hasDesiredMovement = speed > 0.0 && target != null;
        climbVertical = 0.0;
        // The puppet receives the same target and speed.
        puppet.setDesiredTarget(desiredTarget, speed);
    }

    public void setClimbVertical(double vertical) {
        climbVertical = vertical;
    }

    /**
     * desiredTarget and sourceControlMode are kept; only the movement flags are cleared, so
     * sourceControlActive can still be true afterwards.
     */
    public void clearDesiredMovement() {
        desiredSpeed = 0.0;
        hasDesiredMovement = false;
        climbVertical = 0.0;
        puppet.clearDesiredMovement();
    }

    public void setSourceTarget(Vec3 target, double distance) {
        sourceControlMode = SourceControlMode.TARGET;
        // Negative distances become 0, which keeps driving until the horizontal distance to the
        // target reaches exactly zero.
        sourceTargetDistance = Math.max(0.0, distance);
        // The fixed speed 1.15 is positive, so movement is enabled, and the puppet receives the
        // same value.
        setDesiredTarget(target, 1.15);
    }

    public void setSourceDirection(CaveStalkerEntity spider, Vec3 targetDirection, Vec3 walkDirection) {
        // The vertical part is dropped: (0, 5, 0) becomes zero and clears control below, while (3,
        // 1, 4) becomes (3, 0, 4).
        Vec3 walk = walkDirection == null ? Vec3.f_82478_ : walkDirection.m_82542_(1.0, 0.0, 1.0);
        // A squared length under 1e-6, which is a horizontal length under 0.001, counts as no
        // direction.
        if (walk.m_82556_() < 1.0E-6) {
            sourceControlMode = SourceControlMode.NONE;
            clearDesiredMovement();
            return;
        }
        sourceControlMode = SourceControlMode.DIRECTION;
        // A direction is turned into a point 8 blocks away along it, so it drives the same
        // target-following path as setSourceTarget, measured from the spider's position.
        setDesiredTarget(spider.m_20182_().m_82549_(walk.m_82541_().m_82490_(8.0)), 1.15);
    }

    public void clearSourceControl() {
        sourceControlMode = SourceControlMode.NONE;
        sourceTargetDistance = 0.0;
        clearDesiredMovement();
    }

    public boolean sourceControlActive() {
        return sourceControlMode != SourceControlMode.NONE;
    }

    /**
     * Reads the runtime's blended gait body height, or the tuning default before any runtime
     * exists.
     */
    public double currentBodyHeight(CaveStalkerEntity spider) {
        return runtime != null ? runtime.lerpedGait.bodyHeight : StalkerTuning.BODY_HEIGHT;
    }

    /**
     * Freezing drops the current movement request; unfreezing restores nothing, so a new target
     * must be set before the spider moves again.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (frozen) {
            clearDesiredMovement();
        }
        puppet.setFrozen(frozen);
    }

    /**
     * True when either this controller's flag or the puppet's is set.
     */
    public boolean frozen() {
        return frozen || puppet.frozen();
    }

    public void setForceGallop(boolean forceGallop) {
        this.forceGallop = forceGallop;
    }

    public boolean forceGallop() {
        return forceGallop;
    }

    /**
     * Before the first tick the tuning leg count is reported.
     */
    public int proceduralLegCount(CaveStalkerEntity spider) {
        return runtime != null ? runtime.body.legs.size() : StalkerTuning.LEG_COUNT;
    }

    /**
     * Without a runtime all feet count as grounded and supporting, which matches
     * proceduralStrandedFeet returning 0.
     */
    public int proceduralGroundedFeet(CaveStalkerEntity spider) {
        return runtime != null ? runtime.groundedLegCount() : StalkerTuning.LEG_COUNT;
    }

    public int proceduralSupportingFeet(CaveStalkerEntity spider) {
        return runtime != null ? runtime.supportingLegCount() : StalkerTuning.LEG_COUNT;
    }

    /**
     * Counts legs whose current target point is not on ground; a leg that is mid-step toward a
     * grounded target is not counted.
     */
    public int proceduralStrandedFeet(CaveStalkerEntity spider) {
        if (runtime == null) {
            return 0;
        }
        int count = 0;
        for (ProceduralSpiderLeg leg : runtime.body.legs) {
            if (!leg.target.grounded) {
                count++;
            }
        }
        return count;
    }

    public boolean proceduralSurfaceNormalIsFloor(CaveStalkerEntity spider) {
        return runtime == null || runtime.isFloorSurface();
    }

    /**
     * The exact negation of proceduralSurfaceNormalIsFloor, including the no-runtime case, so the
     * two never agree.
     */
    public boolean proceduralUsingSurfaceOrientation(CaveStalkerEntity spider) {
        return runtime != null && !runtime.isFloorSurface();
    }

    /**
     * Straight up before the runtime exists, consistent with the floor fallbacks.
     */
    public Vec3 proceduralSurfaceNormal(CaveStalkerEntity spider) {
        if (runtime == null) {
            return new Vec3(0.0, 1.0, 0.0);
        }
        return runtime.surfaceNormal().toVec3();
    }

    public String proceduralSurfaceSource(CaveStalkerEntity spider) {
        return runtime != null ? runtime.surfaceSource : "floor";
    }

    /**
     * Constant result: this walker never reports a blocked move.
     */
    public boolean proceduralMoveBlocked(CaveStalkerEntity spider) {
        return false;
    }

    public String proceduralMoveSource(CaveStalkerEntity spider) {
        return "procedural";
    }

    public boolean proceduralDirectFloorDriving(CaveStalkerEntity spider) {
        return runtime == null || runtime.isFloorSurface();
    }

    public boolean proceduralPhysicalGrip(CaveStalkerEntity spider) {
        return runtime == null || runtime.hasPhysicalGrip();
    }

    public boolean proceduralHasSurfaceRoute(CaveStalkerEntity spider) {
        return true;
    }

    public int proceduralDetachCooldownTicks(CaveStalkerEntity spider) {
        return 0;
    }

    /**
     * Four grip feet are assumed before the runtime exists.
     */
    public int proceduralRequiredGripFeet(CaveStalkerEntity spider) {
        return runtime != null ? runtime.requiredGripFeet() : 4;
    }

    public int proceduralAirborneTicks(CaveStalkerEntity spider) {
        return runtime != null ? runtime.airborneTicks() : 0;
    }

    public int proceduralLowSupportTicks(CaveStalkerEntity spider) {
        return runtime != null ? runtime.lowSupportTicks() : 0;
    }

    /**
     * The landing, transition, heading-lock and progress queries return fixed neutral values: 0,
     * false, or full alignment 1.0.
     */
    public int proceduralLandingTicks(CaveStalkerEntity spider) {
        return 0;
    }

    public boolean proceduralTransitioning(CaveStalkerEntity spider) {
        return false;
    }

    public boolean proceduralHeadingLocked(CaveStalkerEntity spider) {
        return false;
    }

    public double proceduralHeadingAlignment(CaveStalkerEntity spider) {
        return 1.0;
    }

    public double proceduralTransitionProgress(CaveStalkerEntity spider) {
        return 0.0;
    }

    public double proceduralSupportedTransitionProgress(CaveStalkerEntity spider) {
        return 0.0;
    }

    /**
     * Largest swing lag among legs that are currently stepping; 0.0 when none move or no runtime
     * exists. Example: moving legs at 0.2 and 0.6 give 0.6, whatever a planted leg would report.
     */
    public double proceduralWorstSwingLag(CaveStalkerEntity spider) {
        if (runtime == null) {
            return 0.0;
        }
        double worst = 0.0;
        for (ProceduralSpiderLeg leg : runtime.body.legs) {
            if (leg.isMoving) {
                worst = Math.max(worst, leg.swingLagFraction());
            }
        }
        return worst;
    }

    public int proceduralMovementLockTicks(CaveStalkerEntity spider) {
        return 0;
    }

    /**
     * Returns the same instance until the next server tick replaces it.
     */
    public Vec3 proceduralBodyVelocity(CaveStalkerEntity spider) {
        return lastBodyVelocity;
    }

    /**
     * The next tick rebuilds the runtime from the entity, dropping leg state and any gait options
     * set through setPivotModes or setProceduralOption.
     */
    public void resetProceduralRuntime() {
        runtime = null;
        runtimeScale = -1.0;
    }

    /**
     * Seeds every leg's stance / swing targets for the spider's current surface so the IK
     * solver starts solving from a sensible fixed point.
     */
    public void splay(CaveStalkerEntity spider) {
        // Does nothing until the first tick has built a runtime.
        if (runtime != null) {
            runtime.splayLegs();
        }
    }

    /**
     * Requests a one-shot leg re-seed against the spider's current orientation, applied on the
     * next server tick.
     */
    public void requestLegReacquire() {
        pendingReorient = true;
    }

    /**
     * Force-teleport. Updates both the entity and the runtime's internal position so the
     * movement tick doesn't immediately snap the spider back to the old position via
     * syncFromEntity.
     */
    public void teleportProcedural(CaveStalkerEntity spider, Vec3 newPosition) {
        spider.m_6034_(newPosition.f_82479_, newPosition.f_82480_, newPosition.f_82481_);
        spider.m_20256_(Vec3.f_82478_);
        // A runtime built for another entity is left alone; that mismatch already makes the next
        // tick rebuild it.
        if (runtime != null && runtime.entity == spider) {
            runtime.teleport(newPosition);
        }
    }

    /**
     * Applies a leg plane pivot mode to both gait configurations of the active runtime.
     */
    public void setPivotModes(ProceduralPivotMode scanPivotMode, ProceduralPivotMode legChainPivotMode) {
        // Before the first tick nothing is stored, so the modes are lost rather than applied
        // later.
        if (runtime == null) {
            return;
        }
        runtime.walkGait.scanPivotMode = scanPivotMode;
        runtime.walkGait.legChainPivotMode = legChainPivotMode;
        runtime.gallopGait.scanPivotMode = scanPivotMode;
        runtime.gallopGait.legChainPivotMode = legChainPivotMode;
    }

    /**
     * Only the two flags are persisted; targets, source control and the runtime start fresh after
     * loading, and missing keys read as false.
     */
    public void read(CompoundTag tag, CaveStalkerEntity spider) {
        frozen = tag.m_128471_("BodyFrozen");
        forceGallop = tag.m_128471_("ForceProceduralGallop");
    }

    /**
     * Key names must stay in step with read.
     */
    public void write(CompoundTag tag) {
        tag.m_128379_("BodyFrozen", frozen);
        tag.m_128379_("ForceProceduralGallop", forceGallop);
    }

    /**
     * The locomotion state comes entirely from fall recovery, which tick updates near its end.
     */
    public SpiderLocomotionState state() {
        return fallRecovery.state();
    }

    public SpiderBalanceController balance() {
        return balance;
    }

    public SpiderBodyPuppet puppet() {
        return puppet;
    }

    /**
     * Pitch, roll and compression are all read from fall recovery, with the partial tick passed
     * straight through.
     */
    public float extraPitch(float partialTick) {
        return fallRecovery.extraPitch(partialTick);
    }

    public float extraRoll(float partialTick) {
        return fallRecovery.extraRoll(partialTick);
    }

    public float compression() {
        return fallRecovery.compression();
    }


    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the server locale; 'desired' prints
     * hasDesiredMovement, not the target point.
     */
    public String proceduralDiagnostics(CaveStalkerEntity spider) {
        if (runtime == null) {
            return "procedural runtime not yet built";
        }
        Vec3 p = spider.m_20182_();
        return String.format(Locale.ROOT,
                "spider pos=(%.2f,%.2f,%.2f) yaw=%.1f grounded=%d supporting=%d grip=%s floor=%s desired=%s speed=%.2f frozen=%s source=%s",
                p.f_82479_, p.f_82480_, p.f_82481_,
                spider.m_146908_(),
                runtime.groundedLegCount(), runtime.supportingLegCount(),
                runtime.hasPhysicalGrip(), runtime.isFloorSurface(),
                hasDesiredMovement, desiredSpeed, frozen(), sourceControlMode);
    }

    /**
     * Canonical spellings that matchOptionName returns; both option methods switch on these exact
     * strings.
     */
    public static List<String> optionTargets() {
        return List.of("walk", "gallop");
    }

    public static List<String> optionNames() {
        // In both option methods the switch default maps any name not listed in a case to
        // straightenLegs, so a name added here also needs its own case there.
        return List.of("scanPivotMode", "legChainPivotMode", "legScanAlternativeGround", "useLegacyNormalForce", "disableAdvancedRotation", "straightenLegs");
    }

    /**
     * Reads one setting of the walk or gallop gait of the active runtime. Names are matched with
     * case, underscores and hyphens ignored; null means no runtime yet or an unknown name.
     */
    public String proceduralOption(CaveStalkerEntity spider, String targetName, String optionName) {
        String target = matchOptionName(optionTargets(), targetName);
        String option = matchOptionName(optionNames(), optionName);
        if (runtime == null || target == null || option == null) {
            return null;
        }
        // Any target other than walk means gallop, which works because matchOptionName only ever
        // returns one of the two listed names.
        ProceduralSpiderRuntime.Gait gait = target.equals("walk") ? runtime.walkGait : runtime.gallopGait;
        Object value = switch (option) {
            case "scanPivotMode" -> gait.scanPivotMode;
            case "legChainPivotMode" -> gait.legChainPivotMode;
            case "legScanAlternativeGround" -> gait.legScanAlternativeGround;
            case "useLegacyNormalForce" -> gait.useLegacyNormalForce;
            case "disableAdvancedRotation" -> gait.disableAdvancedRotation;
            default -> gait.straightenLegs;
        };
        // Example reply: "Nearest cave stalker walk straightenLegs: false".
        return "Nearest cave stalker " + target + " " + option + ": " + value;
    }

    /**
     * Pivot modes take their suggested names (YAxis, SpiderOrientation, GroundOrientation) or enum
     * names, the other options true or false. As with setPivotModes, a rebuilt runtime starts from
     * the defaults again.
     */
    public String setProceduralOption(CaveStalkerEntity spider, String targetName, String optionName, String rawValue) {
        String target = matchOptionName(optionTargets(), targetName);
        String option = matchOptionName(optionNames(), optionName);
        if (runtime == null || target == null || option == null) {
            return null;
        }
        ProceduralSpiderRuntime.Gait gait = target.equals("walk") ? runtime.walkGait : runtime.gallopGait;
        // The value is normalized like the names, so "TRUE", " true " and "Tr_ue" all become
        // "true".
        String value = normalizeOptionName(rawValue.trim());
        if (option.endsWith("PivotMode")) {
            ProceduralPivotMode mode = null;
            // Constant names are normalized the same way, so one spelled with underscores matches
            // a camel-case input; if two constants normalize alike, the last one wins.
            for (ProceduralPivotMode candidate : ProceduralPivotMode.values()) {
                if (normalizeOptionName(candidate.name()).equals(value)) {
                    mode = candidate;
                }
            }
            // An unknown mode changes nothing and returns null, just like an unknown name.
            if (mode == null) {
                return null;
            }
            if (option.equals("scanPivotMode")) {
                gait.scanPivotMode = mode;
            } else {
                gait.legChainPivotMode = mode;
            }
        } else if (value.equals("true") || value.equals("false")) {
            boolean boolValue = value.equals("true");
            switch (option) {
                case "legScanAlternativeGround" -> gait.legScanAlternativeGround = boolValue;
                case "useLegacyNormalForce" -> gait.useLegacyNormalForce = boolValue;
                case "disableAdvancedRotation" -> gait.disableAdvancedRotation = boolValue;
                default -> gait.straightenLegs = boolValue;
            }
        } else {
            return null;
        }
        // Read back through proceduralOption so the reply shows the value now stored.
        return proceduralOption(spider, target, option);
    }

    /**
     * Returns the canonical spelling from names: "SCAN_PIVOT-MODE" normalizes to "scanpivotmode"
     * and yields "scanPivotMode". Null when nothing matches.
     */
    private static String matchOptionName(List<String> names, String name) {
        for (String candidate : names) {
            if (normalizeOptionName(candidate).equals(normalizeOptionName(name))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Only '_' and '-' are removed; inner spaces stay, so "scan pivot mode" matches nothing.
     */
    private static String normalizeOptionName(String name) {
        return name.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Records which setter last took control: TARGET from setSourceTarget, DIRECTION from
     * setSourceDirection, NONE after clearSourceControl or an empty direction.
     */
    private enum SourceControlMode {
        NONE,
        TARGET,
        DIRECTION
    }
}

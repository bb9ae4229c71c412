package net.dorvavan.cavestalker.common.procedural;

import java.util.ArrayList;
import java.util.List;

import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * The procedural body: a point body carried by its legs over floors, walls and ceilings.
 *
 * <p>On the server it owns the body. Each tick it reads the surface under and ahead of the body,
 * drives toward the move intent, keeps the body at lerpedGait.bodyHeight off the surface while the
 * feet hold it, lets it fall without grip, steps and plants the feet, solves every chain and
 * writes position, orientation and yaw back to the entity. On clients it only moves the legs: from
 * the server's foot snapshot once one exists, otherwise by stepping them locally.</p>
 *
 * <p>Positions and normals are world blocks; body-local +Y is the surface normal and +Z forward.
 * Velocities are blocks per tick.</p>
 */
public final class ProceduralSpiderRuntime {
    /**
     * With this gravity and AIR_DRAG, speed settles at 0.08 x 0.98 / 0.02 = 3.92 blocks per tick,
     * just above MAX_FALL_SPEED.
     */
    private static final double GRAVITY = 0.08D;
    private static final double AIR_DRAG = 0.98D;
    private static final double MAX_FALL_SPEED = 3.9D;
    // Largest turn of the body normal per tick, in radians; a 90 degree corner takes six ticks.
    private static final double NORMAL_TURN_PER_TICK = 0.3D;
    // Ticks after a change of surface before another change is allowed, so edges do not flicker.
    private static final int SURFACE_SWITCH_COOLDOWN = 8;

    public final CaveStalkerEntity entity;
    public final Body body;
    public final Gait walkGait;
    public final Gait gallopGait;
    public boolean gallop;
    public final PVec position;
    public PVec velocity = new PVec();
    public final Quaternionf orientation;
    public final Quaternionf preferredOrientation;
    public Quaternionf surfaceOrientation;
    public ProceduralLerpGait lerpedGait;
    public double appliedScale;
    public String surfaceSource = "floor";

    private final SurfaceCrawlerController crawler = new SurfaceCrawlerController();
    // The smoothed normal the body is turned to, and the face normal it sticks to and probes along.
    private PVec surfaceNormal = ProceduralMath.UP.copy();
    private PVec anchorNormal = ProceduralMath.UP.copy();
    // The face the body left at its latest change of surface; feet still on it hold for the switch.
    private PVec previousAnchorNormal;
    private PVec heading = ProceduralMath.FORWARD.copy();
    private PVec gravity = ProceduralMath.DOWN.copy();
    private PVec desiredVelocity = new PVec();
    private PVec moveTarget;
    private boolean keepDriving;
    private PVec lastClientPosition;
    private GroundHit belowHit;
    private double aheadStepLevel = Double.NaN;
    private int switchCooldown;
    private int airborneTicks;
    private int lowSupportTicks;
    private int pendingSteps;
    private int reachBlockedTicks;
    private int gaitPhase;
    private double lastBodyReachScale = 1.0D;

    /**
     * The plan arrives unscaled and is scaled here, in place, by the clamped visual scale. The
     * body starts where the entity is, turned as its synced orientation says, with every foot put
     * straight onto the ground under its home point.
     */
    public ProceduralSpiderRuntime(CaveStalkerEntity entity, ProceduralBodyPlan plan) {
        this.entity = entity;
        // The floor of 0.1 keeps a zero or negative visual scale from collapsing the plan and the
        // gaits.
        this.appliedScale = Math.max(0.1D, entity.visualScale());
        // Because the plan is scaled in place, a plan handed to a second runtime would be scaled
        // twice.
        plan.scale(appliedScale);
        this.walkGait = Gait.walk().scale(appliedScale);
        this.gallopGait = Gait.gallop().scale(appliedScale);
        this.lerpedGait = walkGait.stationary.copy();
        this.position = PVec.from(entity.m_20182_());
        this.orientation = new Quaternionf(entity.proceduralOrientation());
        this.preferredOrientation = new Quaternionf(orientation);
        this.surfaceOrientation = new Quaternionf(orientation);
        // This must run before the legs are built: splayLegs reads surfaceNormal and the pivot
        // orientations derived from it.
        syncGravityFromOrientation();
        List<ProceduralSpiderLeg> legs = new ArrayList<>(plan.legs.size());
        for (int i = 0; i < plan.legs.size(); i++) {
            LegPlan legPlan = plan.legs.get(i);
            // Legs are added in plan order, so index i is also the leg's position in body.legs.
            legs.add(new ProceduralSpiderLeg(i, legPlan, position.copy().add(ProceduralMath.rotated(legPlan.attachmentPosition, orientation))));
        }
        this.body = new Body(legs);
        splayLegs();
    }

    /**
     * Local +Y goes to the normal and +Z to forward flattened onto the surface, so +X is normal x
     * forward. With normal UP this is rotationY(-yaw) of the entity's yaw. A forward parallel to the
     * normal falls back to a fixed tangent.
     */
    public static Quaternionf orientationFromSurface(PVec normal, PVec forward) {
        PVec up = normal == null || normal.isZero() ? ProceduralMath.UP.copy() : normal.copy().normalize();
        PVec ahead = forward == null ? new PVec() : project(forward, up);
        if (ahead.lengthSqr() < 1.0E-6D) ahead = tangent(up);
        ahead.normalize();
        PVec right = up.cross(ahead);
        Matrix3f basis = new Matrix3f(
                (float) right.x, (float) right.y, (float) right.z,
                (float) up.x, (float) up.y, (float) up.z,
                (float) ahead.x, (float) ahead.y, (float) ahead.z);
        // JOML's constructor takes columns, so local X, Y and Z map to right, up and ahead. right
        // = up x ahead is already unit length because both inputs are unit and perpendicular.
        return new Quaternionf().setFromNormalized(basis).normalize();
    }

    public Gait gait() {
        return gallop ? gallopGait : walkGait;
    }

    /**
     * Server: position from the entity, velocity and orientation kept. A jump of more than four
     * body sizes (a move the runtime was not told about) is handled as a teleport.
     */
    public void syncFromEntityPreservingVelocity() {
        PVec now = PVec.from(entity.m_20182_());
        // At scale 1, a move of more than 4 blocks resets velocity and footholds.
        if (now.distance(position) > 4.0D * appliedScale) {
            teleport(now.toVec3());
        } else {
            position.set(now);
        }
    }

    /**
     * Client: position and the synced orientation from the entity; velocity is the position change
     * since the last sync.
     */
    public void syncFromEntity() {
        PVec now = PVec.from(entity.m_20182_());
        // On the first call there is no previous position, so velocity is zero.
        velocity = lastClientPosition == null ? new PVec() : now.copy().subtract(lastClientPosition);
        lastClientPosition = now.copy();
        position.set(now);
        orientation.set(entity.proceduralOrientation());
        preferredOrientation.set(orientation);
        syncGravityFromOrientation();
    }

    /**
     * Takes the body's up, forward and gravity (its down) from orientation, e.g. after a snap onto
     * a wall wrote a new orientation.
     */
    public void syncGravityFromOrientation() {
        PVec up = ProceduralMath.rotated(ProceduralMath.UP, orientation).normalize();
        if (up.isZero()) up = ProceduralMath.UP.copy();
        surfaceNormal = up.copy();
        anchorNormal = up.copy();
        gravity = up.copy().multiply(-1.0D);
        heading = project(ProceduralMath.rotated(ProceduralMath.FORWARD, orientation), up);
        if (heading.lengthSqr() < 1.0E-6D) heading = tangent(up);
        heading.normalize();
        surfaceOrientation = orientationFromSurface(surfaceNormal, heading);
    }

    /**
     * Re-seeds every leg for the current orientation: new hip and home points, a fresh foothold
     * under each home, the foot put straight on it, the chain laid out straight and solved.
     */
    public void splayLegs() {
        Quaternionf scanRotation = gait().scanPivotMode.get(this);
        Quaternionf chainRotation = gait().legChainPivotMode.get(this);
        PVec up = ProceduralMath.rotated(ProceduralMath.UP, scanRotation).normalize();
        for (ProceduralSpiderLeg leg : body.legs) {
            placeFrame(leg, scanRotation, chainRotation);
            leg.place(findFoothold(leg, leg.restPosition, up), "splay");
            leg.chain.root.set(leg.attachmentPosition);
            leg.chain.straightenDirection(chainRotation);
            leg.solve(surfaceNormal);
        }
    }

    /**
     * A null target clears the intent. With keepDriving false the body brakes but still turns to
     * face the target.
     */
    public void setMoveIntent(PVec target, boolean keepDriving) {
        this.moveTarget = target == null ? null : target.copy();
        this.keepDriving = target != null && keepDriving;
    }

    public void teleport(Vec3 newPosition) {
        PVec delta = PVec.from(newPosition).subtract(position);
        position.set(newPosition);
        velocity = new PVec();
        desiredVelocity = new PVec();
        // The crawler and every foot move by the same delta, so the body's shape is kept across
        // the jump.
        crawler.translate(delta);
        // With world down as gravity, a body that lands without grip falls straight down.
        gravity = ProceduralMath.DOWN.copy();
        // The feet travel with the body but lose their footholds; they search again next tick.
        for (ProceduralSpiderLeg leg : body.legs) {
            leg.release(leg.endEffector.copy().add(delta));
            leg.attachmentPosition.add(delta);
            leg.restPosition.add(delta);
            leg.solve(surfaceNormal);
        }
    }

    /**
     * Turns the heading toward direction (flattened onto the surface) by at most the gait's turn
     * rate.
     */
    public void rotateTowards(PVec direction) {
        PVec want = project(direction, surfaceNormal);
        if (want.lengthSqr() < 1.0E-8D) return;
        want.normalize();
        // This is the signed angle from heading to want about the normal, in -pi..pi; positive
        // means counter-clockwise seen from above the surface.
        double angle = Math.atan2(surfaceNormal.dot(heading.cross(want)), heading.dot(want));
        // Walk turns at most 0.16 rad (about 9 degrees) per tick at any scale.
        double turn = Math.max(-gait().turnSpeed, Math.min(gait().turnSpeed, angle));
        heading.rotate(new Quaternionf().rotationAxis((float) turn, surfaceNormal.toVector3f()));
        // Re-projecting removes the small drift off the surface plane left by float rotation.
        heading = project(heading, surfaceNormal).normalize();
    }

    public void walkAt(PVec velocity) {
        desiredVelocity = velocity.copy();
    }

    public void tick() {
        // The probe counters are cleared here so they cover one tick.
        ForgeWorldProbe.resetCounters();
        // Order matters. The gait blend uses last tick's velocity. The surface is read before
        // drive and moveBody use anchorNormal. Legs follow the body after it moved. Grip counters
        // then reflect this tick's footing.
        updateLerpedGait();
        updateSurface();
        drive();
        moveBody();
        updateOrientation();
        updateLegs();
        // airborneTicks and lowSupportTicks count consecutive ticks, and reset on the first tick
        // with grip or enough support.
        airborneTicks = hasPhysicalGrip() ? 0 : airborneTicks + 1;
        lowSupportTicks = supportingLegCount() < requiredGripFeet() ? lowSupportTicks + 1 : 0;
        updateCrawler();
        entity.m_6034_(position.x, position.y, position.z);
        entity.setProceduralOrientation(orientation);
        // The quaternion's yaw is the negated Minecraft yaw.
        float yaw = (float) -Math.toDegrees(ProceduralMath.eulerYXZ(orientation).y);
        entity.m_146922_(yaw);
        entity.m_5618_(yaw);
    }

    /**
     * Before the first server snapshot the client steps the legs itself around the synced body;
     * it never moves the entity.
     */
    public void tickClient() {
        ForgeWorldProbe.resetCounters();
        updateLerpedGait();
        updateLegs();
    }

    public void tickClientFromRemoteSnapshot() {
        updateLerpedGait();
        Quaternionf scanRotation = gait().scanPivotMode.get(this);
        Quaternionf chainRotation = gait().legChainPivotMode.get(this);
        for (ProceduralSpiderLeg leg : body.legs) {
            placeFrame(leg, scanRotation, chainRotation);
            leg.solve(surfaceNormal);
        }
    }

    public void applyRemoteFootSnapshot(PVec[] feet, PVec[] normals, boolean[] grounded, boolean[] moving) {
        // Extra snapshot entries are ignored, and legs past the snapshot keep their state.
        // normals, grounded and moving need at least count entries.
        int count = Math.min(body.legs.size(), feet.length);
        for (int i = 0; i < count; i++) {
            body.legs.get(i).applySnapshot(feet[i], normals[i], grounded[i], moving[i]);
        }
    }

    public int groundedLegCount() {
        int count = 0;
        for (ProceduralSpiderLeg leg : body.legs) if (leg.isGrounded()) count++;
        return count;
    }

    public int supportingLegCount() {
        int count = 0;
        for (ProceduralSpiderLeg leg : body.legs) if (legSupportsCurrentSurface(leg)) count++;
        return count;
    }

    /**
     * A foot bears load on the current surface when it is planted on a face that does not turn
     * against the face the body sticks to: that face, a face across a corner from it (floor feet
     * while the body starts up a wall) or the sides of a post gripped between the feet. For the
     * few ticks after a change of surface, feet still on the face the body left hold too.
     */
    public boolean legSupportsCurrentSurface(ProceduralSpiderLeg leg) {
        PVec normal = leg.anchorNormal();
        if (normal == null) return false;
        // A dot above -0.25 means within about 104 degrees: floor feet (dot 0 against a wall)
        // count, but feet on the opposite face (dot -1) do not.
        if (normal.dot(anchorNormal) > -0.25D) return true;
        // This uses a tighter 60 degree match against the face just left, and only while
        // switchCooldown runs.
        return switchCooldown > 0 && previousAnchorNormal != null && normal.dot(previousAnchorNormal) > 0.5D;
    }

    /**
     * A foot stands on the face the body sticks to (within 60 degrees), so its height along the
     * normal tells the body's ground level.
     */
    private boolean legOnCurrentFace(ProceduralSpiderLeg leg) {
        PVec normal = leg.anchorNormal();
        return normal != null && normal.dot(anchorNormal) > 0.5D;
    }

    public PVec averageSupportingNormal() {
        PVec sum = new PVec();
        for (ProceduralSpiderLeg leg : body.legs) {
            if (legSupportsCurrentSurface(leg)) sum.add(leg.anchorNormal());
        }
        // This is null with no supporting feet, and also when opposite normals cancel, as feet on
        // both sides of a post can.
        return sum.isZero() ? null : sum.normalize();
    }

    /**
     * Two planted feet on any surface hold the body (one for a biped).
     */
    public boolean hasPhysicalGrip() {
        // 8 legs need 2, 2 legs need 1, and 1 or 0 legs still need 1.
        return groundedLegCount() >= Math.min(2, Math.max(1, body.legs.size() / 2));
    }

    /**
     * Half the legs, at most four, make a secure stance.
     */
    public int requiredGripFeet() {
        // 8 or more legs need 4; 2 or 3 legs need 1.
        return Math.max(1, Math.min(4, body.legs.size() / 2));
    }

    public int airborneTicks() {
        return airborneTicks;
    }

    public int lowSupportTicks() {
        return lowSupportTicks;
    }

    public boolean isFloorSurface() {
        // 0.55 means within about 57 degrees of straight up.
        return surfaceNormal.y > 0.55D;
    }

    public PVec surfaceNormal() {
        return surfaceNormal.copy();
    }

    public List<PVec> chainPoints(int legIndex) {
        return body.legs.get(legIndex).chain.points();
    }

    /**
     * The pair index of the leg that started the latest step.
     */
    public int gaitPhase() {
        return gaitPhase;
    }

    /**
     * 1 when the last body move went through in full, 0.55 or 0 when it was cut so planted feet
     * stay in reach.
     */
    public double lastBodyReachScale() {
        return lastBodyReachScale;
    }

    private void updateLerpedGait() {
        Gait gait = gait();
        // Walk at scale 1 (maxSpeed 0.12) moving at 0.06 blends halfway between the stationary and
        // moving settings.
        double speed = Math.min(1.0D, velocity.length() / Math.max(1.0E-6D, gait.maxSpeed));
        lerpedGait = gait.stationary.copy().lerp(gait.moving, speed);
    }

    /**
     * Direction toward the move target flattened onto the face the body sticks to, or null when
     * there is nothing to drive to.
     */
    private PVec driveDirection() {
        // Without keepDriving this is null, so drive brakes to zero.
        if (moveTarget == null || !keepDriving) return null;
        PVec direction = project(driveGoal().subtract(position), anchorNormal);
        return direction.length() < 1.0E-3D ? null : direction.normalize();
    }

    /**
     * The target, except on a wall or ceiling. When the target lies behind the face (on top of the
     * block being climbed) the goal is lifted a block, so the body climbs past the edge and wraps
     * over it instead of stopping level with the target. When it lies well out in front of the face
     * and rises less than half as much as it lies out, the goal is lowered by that distance, so the
     * body climbs down to the floor instead of hanging level with the target.
     */
    private PVec driveGoal() {
        PVec goal = moveTarget.copy();
        // On a floor-like face the target is used as it is.
        if (anchorNormal.y > 0.55D) return goal;
        double front = goal.copy().subtract(position).dot(anchorNormal);
        if (front < -0.3D * appliedScale) {
            // At scale 1 the goal rises 2 blocks.
            goal.add(0.0D, 1.0D + appliedScale, 0.0D);
        } else if (front > 1.5D * appliedScale && goal.y - position.y < front * 0.5D) {
            goal.add(0.0D, -front, 0.0D);
        }
        return goal;
    }

    /**
     * Reads the surface. Sources: "ahead-climb" (a tall face ahead, or a face ahead while the
     * target lies above: the body turns onto it), "ahead" (a low step ahead raises the body),
     * "surface-sticky" (the face under the body agrees and feet hold it), "sticky" (kept without a
     * fresh reading), "nearby" (a face found around an edge, or after a fall) and "floor" (nothing:
     * falling upright).
     */
    private void updateSurface() {
        double scale = appliedScale;
        double height = lerpedGait.bodyHeight;
        PVec normal = anchorNormal;
        PVec newNormal = null;
        String source = null;
        aheadStepLevel = Double.NaN;
        // The cooldown counts down before the readings, so a switch blocks the next 8 reads.
        if (switchCooldown > 0) switchCooldown--;
        belowHit = clearRay(position, normal.copy().multiply(-1.0D), height + 0.8D * scale);
        PVec direction = driveDirection();
        if (direction != null) {
            GroundHit ahead = clearRay(position, direction, height + 0.7D * scale);
            // A hit counts as a face across the path only if its normal differs from the current
            // one by more than 60 degrees.
            if (ahead != null && ahead.normal().dot(normal) < 0.5D) {
                // A second ray 1.1 x scale farther off the surface also hitting means the face is
                // taller than a step.
                boolean tall = clearRay(position.copy().add(normal.copy().multiply(1.1D * scale)), direction, height + 1.0D * scale) != null;
                boolean targetAbove = moveTarget.copy().subtract(position).dot(normal) > 1.0D * scale;
                if ((tall || targetAbove) && switchCooldown == 0) {
                    newNormal = ahead.normal();
                    source = "ahead-climb";
                } else {
                    // This probes 0.3 past the hit and 1.2 off the surface, then casts back down
                    // 1.3 to find the step's top.
                    PVec over = ahead.position.copy().add(direction.copy().multiply(0.3D * scale)).add(normal.copy().multiply(1.2D * scale));
                    GroundHit top = clearRay(over, normal.copy().multiply(-1.0D), 1.3D * scale);
                    if (top != null) aheadStepLevel = top.position.dot(normal);
                    source = "ahead";
                }
            }
        }
        if (newNormal == null && belowHit != null) {
            // Within about 26 degrees of the current face, the reading confirms it rather than
            // switching.
            if (belowHit.normal().dot(normal) > 0.9D) {
                if (source == null) source = groundedLegCount() >= 2 ? "surface-sticky" : "sticky";
            } else if (switchCooldown == 0) {
                newNormal = belowHit.normal();
                source = "nearby";
            } else if (source == null) {
                source = "sticky";
            }
        } else if (newNormal == null) {
            if (hasPhysicalGrip()) {
                // Off the top of a wall or ceiling: look back under the edge for the face beyond
                // it. Floors never wrap, so a ledge is stepped down rather than crawled around.
                GroundHit wrap = null;
                if (normal.y <= 0.55D && switchCooldown == 0) {
                    PVec along = direction != null ? direction : heading;
                    PVec beyond = position.copy().subtract(normal.copy().multiply(height + 0.45D * scale));
                    wrap = clearRay(beyond, along.copy().multiply(-1.0D), 1.6D * scale);
                }
                // Off a ledge under an overhang: a ceiling right over the body is taken instead
                // of dropping.
                GroundHit over = normal.y > 0.55D && switchCooldown == 0 ? clearRay(position, normal, height + 0.8D * scale) : null;
                if (over != null && over.normal().dot(normal) < -0.5D) wrap = over;
                if (wrap != null && wrap.normal().dot(normal) < 0.5D) {
                    newNormal = wrap.normal();
                    source = "nearby";
                } else if (source == null) {
                    source = "sticky";
                }
            } else if (crawler.attached()) {
                newNormal = crawler.surfaceNormal();
                source = "nearby";
            } else {
                source = "floor";
                if (airborneTicks > 6) newNormal = ProceduralMath.UP.copy();
            }
        }
        // Changes under about 11 degrees are ignored, so a slightly tilted reading does not
        // restart the cooldown.
        if (newNormal != null && newNormal.copy().normalize().dot(anchorNormal) < 0.98D) {
            previousAnchorNormal = anchorNormal;
            anchorNormal = newNormal.copy().normalize();
            switchCooldown = SURFACE_SWITCH_COOLDOWN;
        }
        surfaceSource = source;

        // The body normal follows the anchor normal at a limited rate and carries the heading and
        // velocity with it, so forward stays on the surface.
        double angle = Math.acos(Math.max(-1.0D, Math.min(1.0D, surfaceNormal.dot(anchorNormal))));
        if (angle > 1.0E-4D) {
            Quaternionf full = new Quaternionf().rotationTo(surfaceNormal.toVector3f(), anchorNormal.toVector3f());
            // Each tick turns by at most NORMAL_TURN_PER_TICK; for smaller remaining angles the
            // fraction reaches 1 and the turn completes.
            Quaternionf turn = new Quaternionf().slerp(full, (float) Math.min(1.0D, NORMAL_TURN_PER_TICK / angle));
            surfaceNormal = surfaceNormal.rotate(turn).normalize();
            heading.rotate(turn);
            // Velocity is turned with the normal so momentum stays along the new surface.
            velocity.rotate(turn);
        }
        heading = project(heading, surfaceNormal);
        if (heading.lengthSqr() < 1.0E-6D) heading = tangent(surfaceNormal);
        heading.normalize();
    }

    /**
     * Speed toward the target is capped so the body can still brake in the distance left, and
     * halved while more legs wait to step than may swing at once.
     */
    private void drive() {
        Gait gait = gait();
        if (moveTarget != null) {
            PVec face = project(moveTarget.copy().subtract(position), surfaceNormal);
            if (face.length() > 0.3D * appliedScale) rotateTowards(face);
        }
        PVec direction = driveDirection();
        if (direction == null) {
            walkAt(new PVec());
            return;
        }
        double distance = project(driveGoal().subtract(position), anchorNormal).length();
        // This is the speed that still stops in the distance left at moveAcceleration. For walk at
        // scale 1 (0.02), top speed 0.12 holds down to 0.36 blocks, and 0.09 blocks left allows
        // 0.06.
        double speed = Math.min(gait.maxSpeed, Math.sqrt(2.0D * gait.moveAcceleration * distance));
        // pendingSteps comes from the previous tick's updateLegs, which runs after drive.
        if (pendingSteps > gait.maxMovingLegs(body.legs.size())) speed *= 0.5D;
        // Moving sideways or backwards is slower than moving along the heading.
        speed *= 0.5D + 0.5D * Math.max(0.0D, heading.dot(direction));
        walkAt(direction.multiply(speed));
    }

    private void moveBody() {
        Gait gait = gait();
        double height = lerpedGait.bodyHeight;
        if (hasPhysicalGrip()) {
            PVec want = project(desiredVelocity, anchorNormal);
            PVec planar = project(velocity, anchorNormal);
            // Braking is twice as hard as speeding up.
            double rate = want.lengthSqr() < planar.lengthSqr() ? gait.moveAcceleration * 2.0D : gait.moveAcceleration;
            velocity = planar.moveTowards(want, rate);
            // After 10 ticks held back by out-of-reach feet with nowhere to step, the body moves
            // anyway and those feet let go.
            lastBodyReachScale = reachBlockedTicks > 10 ? 1.0D : reachScale(velocity);
            // Only a full block (scale 0) while wanting to move counts; any partial move resets
            // the count.
            reachBlockedTicks = lastBodyReachScale == 0.0D && !want.isZero() ? reachBlockedTicks + 1 : 0;
            position.add(collide(velocity.copy().multiply(lastBodyReachScale)));
            double level = groundLevel();
            if (!Double.isNaN(level)) {
                double error = level + height - position.dot(anchorNormal);
                double limit = 0.15D * appliedScale;
                // useLegacyNormalForce: the body is put straight at body height instead of eased toward it.
                // It settles onto feet below it twice as fast as it rises.
                position.add(anchorNormal.copy().multiply(gait.useLegacyNormalForce ? error : Math.max(-2.0D * limit, Math.min(limit, error * 0.4D))));
            }
            // While held, "down" is into the surface, so a slip falls back onto it.
            gravity = anchorNormal.copy().multiply(-1.0D);
            return;
        }
        lastBodyReachScale = 1.0D;
        // For the first 8 ungripped ticks the pull stays into the last surface, so a slip from a
        // wall falls back onto it. After that it is world down.
        if (airborneTicks > SURFACE_SWITCH_COOLDOWN) gravity = ProceduralMath.DOWN.copy();
        velocity.add(gravity.copy().multiply(GRAVITY)).multiply(AIR_DRAG);
        if (velocity.length() > MAX_FALL_SPEED) velocity.normalize().multiply(MAX_FALL_SPEED);
        double travel = velocity.length();
        // The ray reaches travel + height so a face within body height of the new position is
        // caught before the body passes it.
        GroundHit hit = travel < 1.0E-9D ? null : ForgeWorldProbe.raycastGround(entity, position, velocity, travel + height);
        position.add(velocity);
        if (hit != null) {
            // Landing: the body rests at body height off the face it hit.
            PVec faceNormal = hit.normal();
            // gap is the distance from the face along its normal; only a body closer than height
            // is pushed out.
            double gap = position.copy().subtract(hit.position).dot(faceNormal);
            if (gap < height) position.add(faceNormal.copy().multiply(height - gap));
            velocity = new PVec();
            if (faceNormal.dot(anchorNormal) < 0.98D) {
                anchorNormal = faceNormal;
                switchCooldown = SURFACE_SWITCH_COOLDOWN;
            }
            surfaceSource = "nearby";
        }
    }

    /**
     * Height of the face under the body along the anchor normal: the face right under it, else the
     * supporting feet, raised to a step found ahead. Where the front feet stand lower than the face
     * under the body (a step down ahead), the body comes down toward them, to a tenth of a block
     * (x scale) over that face. NaN when nothing is known.
     */
    private double groundLevel() {
        double level = Double.NaN;
        double sum = 0.0D;
        int count = 0;
        double frontSum = 0.0D;
        int frontCount = 0;
        for (ProceduralSpiderLeg leg : body.legs) {
            if (!legOnCurrentFace(leg)) continue;
            double foot = leg.endEffector.dot(anchorNormal);
            sum += foot;
            count++;
            // Front legs are those whose plan home lies forward (local +Z).
            if (leg.plan.restPosition.z > 0.0D) {
                frontSum += foot;
                frontCount++;
            }
        }
        if (belowHit != null && belowHit.normal().dot(anchorNormal) > 0.9D) {
            level = belowHit.position.dot(anchorNormal);
            if (frontCount > 0 && frontSum / frontCount < level) {
                // With bodyHeight 0.5 at scale 1, floor level L and front feet at L - 1, the level
                // becomes max(L - 1, L - 0.4) = L - 0.4.
                level = Math.max(frontSum / frontCount, level - lerpedGait.bodyHeight + 0.1D * appliedScale);
            }
        } else if (count > 0) {
            level = sum / count;
        }
        // A step found ahead only ever raises the level.
        if (!Double.isNaN(aheadStepLevel) && (Double.isNaN(level) || aheadStepLevel > level)) {
            level = aheadStepLevel;
        }
        return level;
    }

    /**
     * The largest of 1, 0.55 and 0 by which the move may be made without pulling a planted foot
     * out of reach that was still in reach.
     */
    private double reachScale(PVec move) {
        if (move.isZero()) return 1.0D;
        for (double scale : new double[] { 1.0D, 0.55D }) {
            boolean fits = true;
            for (ProceduralSpiderLeg leg : body.legs) {
                if (!leg.isGrounded()) continue;
                // The 2% margin keeps feet short of full extension, where the chain cannot bend.
                double limit = leg.chain.totalLength() * 0.98D;
                double before = leg.attachmentPosition.distance(leg.endEffector);
                double after = leg.attachmentPosition.copy().add(move.copy().multiply(scale)).distance(leg.endEffector);
                // A foot already past the limit does not block a move that brings it closer.
                if (after > limit && after > before) {
                    fits = false;
                    break;
                }
            }
            if (fits) return scale;
        }
        return 0.0D;
    }

    /**
     * Stops the body short of a block in its way. A body already inside a block is let through, so
     * it can work itself free.
     */
    private PVec collide(PVec move) {
        double length = move.length();
        if (length < 1.0E-9D) return move;
        double radius = 0.3D * appliedScale;
        PVec direction = move.copy().normalize();
        // The probe end lies a radius past the move, so the stop keeps the body's radius off the
        // block.
        PVec end = position.copy().add(move).add(direction.copy().multiply(radius));
        CollisionResult hit = ForgeWorldProbe.resolveCollision(entity, end, end.copy().subtract(position));
        if (hit == null) return move;
        double free = hit.position.distance(position);
        // A hit within 0.01 means the body started inside a block.
        if (free < 0.01D) return move;
        // For example, a 0.2 move with a block 0.35 ahead at radius 0.3 is cut to 0.05.
        return direction.multiply(Math.max(0.0D, Math.min(length, free - radius)));
    }

    private void updateOrientation() {
        surfaceOrientation = orientationFromSurface(surfaceNormal, heading);
        // disableAdvancedRotation: the body only turns to its heading and stays upright.
        orientation.set(gait().disableAdvancedRotation ? orientationFromSurface(ProceduralMath.UP, heading) : surfaceOrientation);
        PVec feet = averageSupportingNormal();
        preferredOrientation.set(orientationFromSurface(feet == null ? anchorNormal : feet, heading));
    }

    /**
     * Moves hips and homes with the body, runs swings, drops feet whose block is gone and starts
     * new steps: stranded legs at once, planted legs that left their trigger zone in order of how
     * far out they are, while fewer than the gait's limit swing and no neighbour swings.
     */
    private void updateLegs() {
        Gait gait = gait();
        double scale = appliedScale;
        Quaternionf scanRotation = gait.scanPivotMode.get(this);
        Quaternionf chainRotation = gait.legChainPivotMode.get(this);
        PVec up = ProceduralMath.rotated(ProceduralMath.UP, scanRotation).normalize();
        // Feet land ahead of their home by the distance the body covers during the step.
        PVec lead = project(velocity, up).multiply(gait.stepTicks + 2.0D);
        double maxLead = lerpedGait.triggerZone.horizontal * 0.8D;
        if (lead.length() > maxLead) lead.normalize().multiply(maxLead);

        int count = body.legs.size();
        ProceduralLegTarget[] candidates = new ProceduralLegTarget[count];
        double[] urgency = new double[count];
        int moving = 0;
        for (ProceduralSpiderLeg leg : body.legs) {
            placeFrame(leg, scanRotation, chainRotation);
            ProceduralLegTarget candidate = findFoothold(leg, leg.restPosition.copy().add(lead), up);
            candidates[leg.index] = candidate;
            if (leg.isMoving) {
                // Only a grounded candidate more than 0.25 x scale away moves the goal, so small
                // drifts do not change a swing.
                if (candidate.grounded && candidate.position.distance(leg.target.position) > 0.25D * scale) {
                    leg.retarget(candidate);
                }
                leg.advanceStep(up);
                // A leg that landed this tick no longer counts toward the swing limit.
                if (leg.isMoving) moving++;
                continue;
            }
            // A foot whose block is gone, or that the body has pulled out of reach, lets go.
            if (leg.planted && (!footStillHeld(leg)
                    || leg.attachmentPosition.distance(leg.endEffector) > leg.chain.totalLength() * 1.02D)) {
                leg.release(leg.endEffector);
            }
            if (!leg.planted) {
                // Stranded feet hang toward their home until ground turns up.
                urgency[leg.index] = candidate.grounded ? Double.MAX_VALUE : 0.0D;
                if (!candidate.grounded) leg.place(candidate, "hang");
                continue;
            }
            // The zone is centred on the home without the lead, so a fast body triggers steps as
            // its feet fall behind.
            PVec center = candidate.position.copy().subtract(lead);
            boolean outside = candidate.grounded
                    && !new SplitDistanceZone(center, lerpedGait.triggerZone, up).contains(leg.endEffector);
            boolean overstretched = leg.attachmentPosition.distance(leg.endEffector) > leg.chain.totalLength() * 0.98D;
            if (outside || (overstretched && candidate.grounded)) {
                // A foot 0.7 from centre with a horizontal zone of 0.35 gets urgency 3; larger
                // means picked sooner.
                urgency[leg.index] = 1.0D + leg.endEffector.distance(center) / Math.max(1.0E-3D, lerpedGait.triggerZone.horizontal);
            }
        }

        pendingSteps = 0;
        int limit = gait.maxMovingLegs(count);
        // Each pass zeroes the urgency of the leg it picks, so the loop ends after at most count
        // passes.
        while (true) {
            int best = -1;
            for (int i = 0; i < count; i++) {
                if (urgency[i] > 0.0D && (best < 0 || urgency[i] > urgency[best])) best = i;
            }
            if (best < 0) break;
            ProceduralSpiderLeg leg = body.legs.get(best);
            boolean stranded = urgency[best] == Double.MAX_VALUE;
            urgency[best] = 0.0D;
            // Stranded legs skip the limit and neighbour checks and do not add to moving.
            if (!stranded && (moving >= limit || neighbourMoving(best))) {
                pendingSteps++;
                continue;
            }
            leg.startStep(candidates[best], gait.stepTicks, gait.stepHeight, stranded ? "recover" : gallop ? "gallop" : "walk");
            if (!stranded) moving++;
            // This is the pair index: legs 4 and 5 give phase 2.
            gaitPhase = best / 2;
        }

        for (ProceduralSpiderLeg leg : body.legs) {
            // straightenLegs: the chain is laid out straight again before solving, not warm-started.
            if (gait.straightenLegs) {
                leg.chain.root.set(leg.attachmentPosition);
                leg.chain.straightenDirection(chainRotation);
            }
            leg.solve(surfaceNormal);
        }
    }

    /**
     * Legs of one pair, and neighbouring legs on the same side, never swing together.
     */
    private boolean neighbourMoving(int index) {
        for (ProceduralSpiderLeg other : body.legs) {
            if (!other.isMoving || other.index == index) continue;
            // Leg 2 is blocked by leg 3 (same pair) and legs 0 and 4 (left neighbours), but not by
            // legs 1 or 5.
            int pair = index / 2;
            int otherPair = other.index / 2;
            boolean sameSide = ProceduralLegLookup.isLeftLeg(index) == ProceduralLegLookup.isLeftLeg(other.index);
            if (pair == otherPair || (sameSide && Math.abs(pair - otherPair) == 1)) return true;
        }
        return false;
    }

    private boolean footStillHeld(ProceduralSpiderLeg leg) {
        PVec normal = leg.target.normal;
        if (normal == null) return false;
        // The probe starts 0.0005 off the face along its normal so it begins outside the block it
        // tests.
        PVec start = leg.endEffector.copy().add(normal.copy().multiply(5.0E-4D));
        return ForgeWorldProbe.isOnGround(entity, start, normal.copy().multiply(-1.0D));
    }

    private void placeFrame(ProceduralSpiderLeg leg, Quaternionf scanRotation, Quaternionf chainRotation) {
        // Hips follow the chain pivot and homes the scan pivot; the two modes may differ.
        leg.attachmentPosition = position.copy().add(ProceduralMath.rotated(leg.plan.attachmentPosition, chainRotation));
        leg.restPosition = position.copy().add(ProceduralMath.rotated(leg.plan.restPosition, scanRotation));
    }

    /**
     * Looks for a foothold for a home point (at body-centre height): first along the line from the
     * hip (a wall or step in the leg's way), then down along up, then from below the home back
     * under the body (the side of a ledge or of a thin wall the body stands on). Without a hit the
     * foot hangs at body height below its home, not grounded.
     */
    private ProceduralLegTarget findFoothold(ProceduralSpiderLeg leg, PVec home, PVec up) {
        double scale = appliedScale;
        double height = lerpedGait.bodyHeight;
        PVec down = up.copy().multiply(-1.0D);
        String source = "hip";
        // The ray is exactly hip-to-home long, so it only finds something between the hip and the
        // home.
        GroundHit hit = clearRay(leg.attachmentPosition, home.copy().subtract(leg.attachmentPosition), leg.attachmentPosition.distance(home));
        if (hit == null) {
            // The scan starts a little above the home point, but never inside a block over it.
            double lift = 0.9D * scale;
            GroundHit roof = clearRay(home, up, lift);
            // 0.05 x scale below a roof keeps the start out of the block overhead.
            if (roof != null) lift = Math.max(0.0D, roof.position.distance(home) - 0.05D * scale);
            source = "down";
            // Down to the floor under the home, or as far down as the foot can reach from the hip.
            PVec start = home.copy().add(up.copy().multiply(lift));
            PVec fromHip = start.copy().subtract(leg.attachmentPosition);
            double across = project(fromHip, up).lengthSqr();
            // This is how far down from start a foot can be within chain length L: start height
            // above hip + sqrt(L^2 - across^2). For start 0.3 above the hip, 0.8 out and L = 1, it
            // is 0.3 + 0.6 = 0.9.
            double reach = fromHip.dot(up) + Math.sqrt(Math.max(0.0D, leg.chain.totalLength() * leg.chain.totalLength() - across));
            hit = clearRay(start, down, Math.max(lift + height + 1.4D * scale, reach));
        }
        if (hit == null && gait().legScanAlternativeGround) {
            PVec inward = project(position.copy().subtract(home), up);
            if (!inward.isZero()) {
                source = "edge";
                PVec below = home.copy().add(down.multiply(height + 0.35D * scale));
                hit = clearRay(below, inward, inward.length() + 0.4D * scale);
            }
        }
        ProceduralLegTarget found = hit == null
                ? new ProceduralLegTarget(home.copy().subtract(up.copy().multiply(height)), false, leg.index)
                : new ProceduralLegTarget(hit.position, true, leg.index, hit.normal(), hit.blockPos, hit.face);
        leg.setCandidate(hit == null ? "none" : source, found);
        return found;
    }

    /**
     * A ray that starts inside a block reports a hit at its start; that is treated as no hit.
     */
    private GroundHit clearRay(PVec start, PVec direction, double distance) {
        if (distance <= 1.0E-6D) return null;
        GroundHit hit = ForgeWorldProbe.raycastGround(entity, start, direction, distance);
        // A hit within 0.01 of the start (squared 1e-4) counts as starting inside a block.
        return hit == null || hit.position.distanceSqr(start) < 1.0E-4D ? null : hit;
    }

    /**
     * Feeds the surface crawler once per server tick: grip, how many feet already stand on its
     * next face, whether the gait lets it advance, and a clearance that lets the body box fit on
     * floors, walls and ceilings.
     */
    private void updateCrawler() {
        SurfaceFace next = crawler.nextFace();
        int destination = 0;
        int frontDestination = 0;
        int movingLegs = 0;
        for (ProceduralSpiderLeg leg : body.legs) {
            if (leg.isMoving) movingLegs++;
            // Only planted feet whose target block and face match the crawler's next face count.
            if (next == null || !leg.isGrounded() || !next.blockPos().equals(leg.target.blockPos) || next.face() != leg.target.face) continue;
            destination++;
            if (leg.plan.restPosition.z > 0.0D) frontDestination++;
        }
        crawler.setDestinationSupportCount(destination);
        crawler.setFrontDestinationSupportCount(frontDestination);
        crawler.setPhysicalGripHint(hasPhysicalGrip());
        crawler.setRouteAdvanceAllowed(movingLegs < gait().maxMovingLegs(body.legs.size()));
        // The box is 1.20 x scale from the centre sideways and 0.55 x scale up and down.
        double clearance = 1.21D * appliedScale;
        crawler.update(entity, position, moveTarget != null ? moveTarget : position, heading, clearance);
    }

    private static PVec project(PVec vector, PVec normal) {
        // This removes the part along normal; normal must be unit length for a true projection.
        return vector.copy().subtract(normal.copy().multiply(vector.dot(normal)));
    }

    private static PVec tangent(PVec normal) {
        // A near-vertical normal uses FORWARD as reference, so the reference is never close to
        // parallel.
        PVec reference = Math.abs(normal.y) > 0.8D ? ProceduralMath.FORWARD.copy() : ProceduralMath.UP.copy();
        PVec tangent = project(reference, normal);
        // Fixed X is the last fallback when the reference lies along the normal.
        if (tangent.isZero()) tangent = new PVec(1.0D, 0.0D, 0.0D);
        return tangent.normalize();
    }

    /**
     * The legs in plan order; the index in this list is the leg's id everywhere.
     */
    public static final class Body {
        public final List<ProceduralSpiderLeg> legs;

        Body(List<ProceduralSpiderLeg> legs) {
            this.legs = legs;
        }
    }

    /**
     * Walk or gallop settings. Lengths and speeds are per unit of scale until scale() is called.
     * Both pivot modes default to SURFACE_ORIENTATION, the always-on surface traversal the entity
     * asks for.
     */
    public static final class Gait {
        public double maxSpeed;
        public double moveAcceleration;
        public ProceduralPivotMode scanPivotMode = ProceduralPivotMode.SURFACE_ORIENTATION;
        public ProceduralPivotMode legChainPivotMode = ProceduralPivotMode.SURFACE_ORIENTATION;
        // Set by /cavestalker options; the defaults are the runtime's own behaviour.
        public boolean straightenLegs;
        public boolean legScanAlternativeGround = true;
        public boolean useLegacyNormalForce;
        public boolean disableAdvancedRotation;
        private final double turnSpeed;
        private final int stepTicks;
        private double stepHeight;
        private final int extraMovingLegs;
        // Body height and step trigger zone at rest and at full speed; the runtime blends them.
        private final ProceduralLerpGait stationary;
        private final ProceduralLerpGait moving;

        private Gait(double maxSpeed, double moveAcceleration, double turnSpeed, int stepTicks, double stepHeight,
                     int extraMovingLegs, ProceduralLerpGait stationary, ProceduralLerpGait moving) {
            this.maxSpeed = maxSpeed;
            this.moveAcceleration = moveAcceleration;
            this.turnSpeed = turnSpeed;
            this.stepTicks = stepTicks;
            this.stepHeight = stepHeight;
            this.extraMovingLegs = extraMovingLegs;
            this.stationary = stationary;
            this.moving = moving;
        }

        static Gait walk() {
            return new Gait(0.12D, 0.02D, 0.16D, 4, 0.3D, 0,
                    new ProceduralLerpGait(0.46D, new SplitDistance(0.35D, 0.6D)),
                    new ProceduralLerpGait(0.5D, new SplitDistance(1.1D, 0.8D)));
        }

        static Gait gallop() {
            return new Gait(0.2D, 0.035D, 0.22D, 3, 0.25D, 1,
                    new ProceduralLerpGait(0.46D, new SplitDistance(0.35D, 0.6D)),
                    new ProceduralLerpGait(0.5D, new SplitDistance(1.2D, 0.9D)));
        }

        /**
         * turnSpeed and stepTicks are angles and ticks, so they are not scaled.
         */
        Gait scale(double scale) {
            maxSpeed *= scale;
            moveAcceleration *= scale;
            stepHeight *= scale;
            stationary.scale(scale);
            moving.scale(scale);
            return this;
        }

        /**
         * A quarter of the legs may swing at once (one more when galloping), at least one.
         */
        int maxMovingLegs(int legCount) {
            // 8 legs allow 2 swings on walk and 3 on gallop; fewer than 4 legs still allow 1.
            return Math.max(1, legCount / 4 + extraMovingLegs);
        }
    }
}

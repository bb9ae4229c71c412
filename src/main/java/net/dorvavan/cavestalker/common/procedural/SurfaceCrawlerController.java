/*
 * Tracks which exposed block face a crawling entity clings to and turns it, each update, into a
 * movement frame: a blended surface normal, an attachment point, a route waypoint and a tangent
 * heading. update first counts down any detach cooldown. It then reacquires a nearby face if the
 * body has drifted off, and replans a face route through SurfaceRoutePlanner when the target, the
 * goal normal or route validity changes. Finally it builds the frame and tries to step the route
 * forward. Crossing between two faces uses a cached SurfaceTransition whose progress is measured
 * from the body position and gated by destination support counts that callers supply through
 * setters. Results are read through getters, most of which hand out copies.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Surface state layer.
 *
 * <p>This controller does not own orientation, collision, input, or render state.
 * It decides the currently attached cube face, a route toward the target
 * using exposed cube adjacency, and one smooth attachment frame containing:</p>
 *
 * <ul>
 *   <li>surface normal / local up vector</li>
 *   <li>tangent movement direction when transitioning around a cube edge</li>
 *   <li>attachment point within the local surface plane</li>
 *   <li>route destination used by the locomotion layer</li>
 * </ul>
 */
public final class SurfaceCrawlerController {
    /**
     * Shared by planning, route validation and nearest-face lookup, so every query in this class
     * goes through one planner instance.
     */
    private final SurfaceRoutePlanner planner = new SurfaceRoutePlanner();

    /**
     * Null means no attached face; update then reports "detached:no-exposed-face" and skips
     * planning entirely.
     */
    private SurfaceFace currentFace;
    private SurfaceFace nextFace;
    /**
     * Ordered faces from the current face toward the target; routeIndex points at the entry
     * matching currentFace, and the entry after it becomes nextFace.
     */
    private List<SurfaceFace> route = List.of();
    private int routeIndex;
    /**
     * Counts down once per non-detached update; a planned replan only runs when it has reached
     * zero.
     */
    private int replanCooldown;
    /**
     * Consecutive updates in which the body sat too far from the current face's attached point;
     * four in a row trigger reacquisition.
     */
    private int attachmentMissTicks;
    /**
     * While positive, update only counts it down and reports detached, without reacquiring or
     * planning.
     */
    private int detachCooldownTicks;
    private int detachedTicks;
    private String detachReason = "none";
    private boolean replanRequested;
    /**
     * Updates elapsed since requestReplan; after 12 a pending request may break a transition lock.
     */
    private int replanRequestTicks;
    /**
     * Starts as NaN so the first attached update after a reset or detach always treats the target
     * as moved and replans.
     */
    private PVec lastTarget = new PVec(Double.NaN, Double.NaN, Double.NaN);
    /**
     * Normalised goal normal used at the last replan, compared against the new one to decide
     * whether a replan is needed.
     */
    private PVec lastRequiredGoalNormal = new PVec();
    private boolean lastRequiredGoalNormalPresent;

    /**
     * Blended normal handed to other layers; during a transition it comes from the transition
     * curve rather than from either face.
     */
    private PVec surfaceNormal = ProceduralMath.UP.copy();
    private PVec primaryNormal = ProceduralMath.UP.copy();
    private PVec secondaryNormal = ProceduralMath.UP.copy();
    private PVec desiredForward = ProceduralMath.FORWARD.copy();
    private PVec movementDirection = new PVec();
    private PVec attachmentPoint = new PVec();
    private PVec routeWaypoint = new PVec();
    private boolean attached;
    private boolean transitioning;
    private boolean bridging;
    /**
     * Cleared by forceDetach and set by callers; when false, transitions only advance through a
     * supported corner commit.
     */
    private boolean routeAdvanceAllowed = true;
    private boolean physicalGripHint;
    /**
     * Probe counts on the destination face, set from outside; both gate how far the normal may
     * turn and when the route may advance.
     */
    private int destinationSupportCount;
    private int frontDestinationSupportCount;
    private boolean headingLocked;
    private double headingAlignment = 1.0D;
    /**
     * Transition curve parameter in [0, 1] measured from the body; normalProgress trails it, is
     * capped by support, and never moves backward within one transition.
     */
    private double transitionProgress;
    private double normalProgress;
    private String status = "uninitialized";

    /**
     * Keyed on the from/to face pair, so a transition is rebuilt, and its progress restarted, only
     * when that pair changes.
     */
    private SurfaceFace cachedTransitionFrom;
    private SurfaceFace cachedTransitionTo;
    private SurfaceTransition cachedTransition;

    /**
     * Leaves the frame vectors untouched but sets detachCooldownTicks to 0, so the next update
     * searches for a face immediately.
     */
    public void reset() {
        this.currentFace = null;
        this.nextFace = null;
        this.route = List.of();
        this.routeIndex = 0;
        this.replanCooldown = 0;
        this.attachmentMissTicks = 0;
        this.detachCooldownTicks = 0;
        this.detachedTicks = 0;
        this.detachReason = "none";
        this.replanRequested = false;
        this.replanRequestTicks = 0;
        this.lastTarget = new PVec(Double.NaN, Double.NaN, Double.NaN);
        this.lastRequiredGoalNormal = new PVec();
        this.lastRequiredGoalNormalPresent = false;
        this.attached = false;
        this.transitioning = false;
        this.bridging = false;
        this.routeAdvanceAllowed = true;
        this.physicalGripHint = false;
        this.destinationSupportCount = 0;
        this.frontDestinationSupportCount = 0;
        this.headingLocked = false;
        this.headingAlignment = 1.0D;
        this.transitionProgress = 0.0D;
        this.normalProgress = 0.0D;
        clearTransitionCache();
        this.status = "reset";
    }

    /**
     * Unlike reset, this also zeroes the frame vectors and sets a cooldown, and it keeps
     * lastRequiredGoalNormal, so a later goal-normal comparison still sees the previous value.
     */
    public void forceDetach(int cooldownTicks, String reason) {
        this.currentFace = null;
        this.nextFace = null;
        this.route = List.of();
        this.routeIndex = 0;
        this.replanCooldown = 0;
        this.attachmentMissTicks = 0;
        this.replanRequested = false;
        this.replanRequestTicks = 0;
        this.attached = false;
        this.transitioning = false;
        this.bridging = false;
        this.routeAdvanceAllowed = false;
        this.physicalGripHint = false;
        this.destinationSupportCount = 0;
        this.frontDestinationSupportCount = 0;
        this.headingLocked = false;
        this.headingAlignment = 1.0D;
        this.transitionProgress = 0.0D;
        this.normalProgress = 0.0D;
        this.movementDirection.set(new PVec());
        this.attachmentPoint.set(new PVec());
        this.routeWaypoint.set(new PVec());
        this.surfaceNormal.set(ProceduralMath.UP);
        this.primaryNormal.set(ProceduralMath.UP);
        this.secondaryNormal.set(ProceduralMath.UP);
        this.desiredForward.set(ProceduralMath.FORWARD);
        this.lastTarget = new PVec(Double.NaN, Double.NaN, Double.NaN);
        clearTransitionCache();
        // Takes the larger of the remaining and requested cooldown, so a short detach cannot cut a
        // longer one short; negative requests count as 0.
        this.detachCooldownTicks = Math.max(this.detachCooldownTicks, Math.max(0, cooldownTicks));
        this.detachedTicks = 0;
        // A null or blank reason becomes "unspecified" so the status string always has a tag.
        this.detachReason = reason == null || reason.isBlank() ? "unspecified" : reason;
        this.status = "detached:" + this.detachReason + ":cooldown=" + this.detachCooldownTicks;
    }

    /**
     * Capping at 1 means the next update spends that last tick detached and the update after it
     * reacquires.
     */
    public void allowGroundReacquire() {
        if (this.detachCooldownTicks > 1) this.detachCooldownTicks = 1;
    }

    /**
     * Zeroing replanCooldown lets the request act on the next update instead of waiting out the
     * 22-tick cooldown.
     */
    public void requestReplan() {
        this.replanRequested = true;
        this.replanRequestTicks = 0;
        this.replanCooldown = 0;
        this.status = "replan-pending";
    }

    public void translate(PVec delta) {
        // Route state is discarded instead of being shifted by hand; the next
        // tick reacquires from the entity's actual attachment and replans.
        reset();
    }

    /**
     * Read by advanceRoute only during transitions or bridges; flat steps ignore it.
     */
    public void setRouteAdvanceAllowed(boolean allowed) {
        this.routeAdvanceAllowed = allowed;
    }

    public void setPhysicalGripHint(boolean physicalGrip) {
        this.physicalGripHint = physicalGrip;
    }

    /**
     * Emergency attachment that bypasses the planner and attaches directly to
     * the best nearby upward-facing floor face with body clearance.
     */
    public boolean forceNearestFloorAttachment(CaveStalkerEntity entity, PVec bodyPosition, double clearance) {
        // Returns false and changes nothing when no candidate passes the exposure and clearance
        // checks.
        SurfaceFace floor = nearestFloorFace(entity, bodyPosition, clearance);
        if (floor == null) return false;

        currentFace = floor;
        nextFace = null;
        route = List.of(floor);
        routeIndex = 0;
        replanCooldown = 0;
        attachmentMissTicks = 0;
        detachCooldownTicks = 0;
        detachedTicks = 0;
        detachReason = "none";
        replanRequested = false;
        replanRequestTicks = 0;
        // With lastTarget at the body position, the next update counts the target as moved only if
        // it lies more than 3 units away (squared distance above 9).
        lastTarget = bodyPosition.copy();
        // Marking UP as the remembered goal normal means a following update with no goal normal
        // counts as a change and replans.
        lastRequiredGoalNormal = ProceduralMath.UP.copy();
        lastRequiredGoalNormalPresent = true;
        attached = true;
        transitioning = false;
        bridging = false;
        routeAdvanceAllowed = true;
        destinationSupportCount = 0;
        frontDestinationSupportCount = 0;
        headingLocked = false;
        headingAlignment = 1.0D;
        transitionProgress = 0.0D;
        normalProgress = 0.0D;
        surfaceNormal = ProceduralMath.UP.copy();
        primaryNormal = ProceduralMath.UP.copy();
        secondaryNormal = ProceduralMath.UP.copy();
        desiredForward = ProceduralMath.FORWARD.copy();
        movementDirection.set(new PVec());
        attachmentPoint = floor.attachedBodyPoint(entity, bodyPosition, clearance);
        routeWaypoint = bodyPosition.copy();
        clearTransitionCache();

        BlockPos block = floor.blockPos();
        this.status = "floor-direct face=up@" + block.m_123341_() + "," + block.m_123342_() + "," + block.m_123343_();
        return true;
    }

    /**
     * Scans a box of offsets from (-2,-3,-2) to (2,1,2) around the block holding the body, testing
     * each position's UP face; it returns null when none qualifies.
     */
    private SurfaceFace nearestFloorFace(CaveStalkerEntity entity, PVec bodyPosition, double clearance) {
        BlockPos center = BlockPos.m_274561_(bodyPosition.x, bodyPosition.y, bodyPosition.z);
        SurfaceFace best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos raw : BlockPos.m_121940_(center.m_7918_(-2, -3, -2), center.m_7918_(2, 1, 2))) {
            SurfaceFace candidate = new SurfaceFace(raw.m_7949_(), Direction.UP);
            if (!candidate.isExposed(entity)) continue;
            PVec attachedPoint = candidate.attachedBodyPoint(entity, bodyPosition, clearance);
            if (!bodyHasClearance(entity, attachedPoint)) continue;
            double verticalError = Math.abs(attachedPoint.y - bodyPosition.y);
            double horizontalError = Math.hypot(attachedPoint.x - bodyPosition.x, attachedPoint.z - bodyPosition.z);
            // Vertical error weighs eight times horizontal, so flatter placements win: vertical
            // 0.5 and horizontal 0.3 score 4.3, which loses to vertical 0.1 and horizontal 2.0 at
            // 2.8.
            double score = verticalError * 8.0D + horizontalError;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Shifts the entity's box by the offset from its current coordinates to bodyPoint and returns
     * what m_45756_ reports for the shifted box.
     */
    private boolean bodyHasClearance(CaveStalkerEntity entity, PVec bodyPoint) {
        double dx = bodyPoint.x - entity.m_20185_();
        double dy = bodyPoint.y - entity.m_20186_();
        double dz = bodyPoint.z - entity.m_20189_();
        return entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82386_(dx, dy, dz));
    }

    /**
     * Negative counts clamp to 0, which the corner gate treats as no support.
     */
    public void setDestinationSupportCount(int count) {
        this.destinationSupportCount = Math.max(0, count);
    }

    public void setFrontDestinationSupportCount(int count) {
        this.frontDestinationSupportCount = Math.max(0, count);
    }

    /**
     * Runs without a required goal normal, which clears any remembered one on the next replan.
     */
    public void update(CaveStalkerEntity entity, PVec bodyPosition, PVec target, PVec preferredForward, double clearance) {
        update(entity, bodyPosition, target, preferredForward, clearance, null);
    }

    /**
     * @param requiredGoalNormal when non-null and non-zero, passed to the planner
     * as the required goal face normal; a significant change forces a replan.
     */
    public void update(CaveStalkerEntity entity, PVec bodyPosition, PVec target, PVec preferredForward, double clearance, PVec requiredGoalNormal) {
        // Zero and null both mean no goal normal; otherwise a normalised copy is used so the
        // caller's vector is not changed.
        PVec goalNormal = requiredGoalNormal == null || requiredGoalNormal.isZero()
                ? null
                : requiredGoalNormal.copy().normalize();
        // Returns early, so replanCooldown and replanRequestTicks stand still until the detach
        // cooldown runs out.
        if (detachCooldownTicks > 0) {
            detachCooldownTicks--;
            detachedTicks++;
            attached = false;
            transitioning = false;
            bridging = false;
            headingLocked = false;
            headingAlignment = 1.0D;
            normalProgress = 0.0D;
            nextFace = null;
            movementDirection.set(new PVec());
            this.status = "detached:" + detachReason + ":cooldown=" + detachCooldownTicks + ":ticks=" + detachedTicks;
            return;
        }
        // These counters advance only on non-detached updates, even when no face is found
        // afterward.
        if (replanCooldown > 0) replanCooldown--;
        if (replanRequested) replanRequestTicks++;

        PVec syncedNormal = ProceduralMath.UP.copy().rotate(entity.proceduralOrientation());
        if (syncedNormal.isZero()) syncedNormal = ProceduralMath.UP.copy();
        // The synced orientation normal is not used for reacquisition. The current
        // surface normal is preferred only while attached with a physical grip;
        // otherwise world up is preferred.
        PVec preferredNormal = this.attached && this.physicalGripHint ? this.surfaceNormal : ProceduralMath.UP.copy();
        // Runs before any planning, so currentFace may change or become null this tick.
        reacquireAttachmentIfNeeded(entity, bodyPosition, preferredNormal, clearance);

        if (currentFace == null) {
            this.attached = false;
            this.transitioning = false;
            this.bridging = false;
            this.headingLocked = false;
            this.headingAlignment = 1.0D;
            this.normalProgress = 0.0D;
            this.nextFace = null;
            this.movementDirection.set(new PVec());
            this.status = "detached:no-exposed-face";
            return;
        }

        attached = true;
        // Replans when the target moves by more than 3 units (squared distance above 9) or was
        // never set.
        boolean targetMoved = !finite(lastTarget) || lastTarget.distanceSqr(target) > 9.0D;
        boolean goalNormalChanged = goalNormalChanged(goalNormal);
        // An empty route, an index past its end, or a planner-rejected route all force a replan.
        boolean routeInvalid = route.isEmpty()
                || routeIndex >= route.size()
                || !planner.routeStillValid(entity, route, routeIndex, clearance);
        // Catches a finished route whose last face still leaves the attached body more than 2.25
        // from the target, for example when the target has since moved less than 3 units.
        boolean routeFinishedFarFromTarget = routeIndex >= route.size() - 1
                && currentFace.attachedBodyPoint(entity, bodyPosition, clearance).distance(target) > 2.25D;
        // Once the transition toward the next face is active, do not replan from
        // intermediate edge/corner bodies, so the route does not bounce between
        // adjacent faces. A pending replan request overrides this after 12 ticks.
        boolean transitionLocked = (transitioning || bridging) && nextFace != null && routeIndex + 1 < route.size()
                && nextFace.equals(route.get(routeIndex + 1))
                && (!replanRequested || replanRequestTicks < 12);
        // A transition lock suppresses every other trigger, including an invalid route, until it
        // lapses.
        boolean shouldReplan = !transitionLocked && (routeInvalid || replanRequested || targetMoved || goalNormalChanged || routeFinishedFarFromTarget);

        if (shouldReplan && replanCooldown <= 0) {
            List<SurfaceFace> planned = planner.plan(entity, currentFace, target, clearance, goalNormal);
            // An empty plan keeps the entity on its current face as a one-face route, so nextFace
            // becomes null and the frame stays flat.
            if (!planned.isEmpty()) {
                route = planned;
                routeIndex = 0;
                currentFace = route.get(0);
            } else {
                route = List.of(currentFace);
                routeIndex = 0;
            }
            lastTarget.set(target);
            rememberGoalNormal(goalNormal);
            // Blocks another triggered replan for 22 updates; requestReplan is the only thing that
            // zeroes it early.
            replanCooldown = 22;
            replanRequested = false;
            replanRequestTicks = 0;
            clearTransitionCache();
        }

        // Realigns routeIndex after reacquisition or replanning may have moved currentFace; when
        // the face is not in the route the index is left as is.
        synchronizeRouteIndex();
        nextFace = routeIndex + 1 < route.size() ? route.get(routeIndex + 1) : null;
        updateFrame(entity, bodyPosition, target, preferredForward, currentFace, nextFace, clearance);
        // Runs after updateFrame so it can use this tick's progress values; a promotion here is
        // reflected in the frame only on the next update.
        advanceRoute(entity, bodyPosition, clearance, nextFace);

        BlockPos block = currentFace.blockPos();
        this.status = String.format(Locale.ROOT,
                "attached=%s face=%s@%d,%d,%d route=%d/%d transition=%s bridge=%s progress=%.2f normalProgress=%.2f destFeet=%d frontDest=%d headingLocked=%s headingAlign=%.2f normal=(%.2f,%.2f,%.2f) goalNormal=%s cooldown=%d detach=%s",
                attached,
                currentFace.face().m_122433_(),
                block.m_123341_(), block.m_123342_(), block.m_123343_(),
                routeIndex, route.size(), transitioning, bridging, transitionProgress, normalProgress,
                destinationSupportCount, frontDestinationSupportCount,
                headingLocked, headingAlignment,
                surfaceNormal.x, surfaceNormal.y, surfaceNormal.z,
                goalNormal == null ? "none" : String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)", goalNormal.x, goalNormal.y, goalNormal.z),
                detachCooldownTicks, detachReason);
    }

    /**
     * Dropping a goal normal counts as a change, gaining one counts as a change, and otherwise a
     * dot product under 0.94 (about 20 degrees apart) does.
     */
    private boolean goalNormalChanged(PVec goalNormal) {
        if (goalNormal == null) return lastRequiredGoalNormalPresent;
        if (!lastRequiredGoalNormalPresent) return true;
        return lastRequiredGoalNormal.copy().normalize().dot(goalNormal.copy().normalize()) < 0.94D;
    }

    /**
     * Stores a normalised copy, or clears the presence flag when null, for the next
     * goalNormalChanged call.
     */
    private void rememberGoalNormal(PVec goalNormal) {
        if (goalNormal == null) {
            this.lastRequiredGoalNormal = new PVec();
            this.lastRequiredGoalNormalPresent = false;
        } else {
            this.lastRequiredGoalNormal = goalNormal.copy().normalize();
            this.lastRequiredGoalNormalPresent = true;
        }
    }

    /**
     * Keeps an exposed current face until the body misses it for four updates in a row; if the
     * face is gone or there is none, it searches at once.
     */
    private void reacquireAttachmentIfNeeded(CaveStalkerEntity entity, PVec bodyPosition, PVec preferredNormal, double clearance) {
        if (currentFace != null && currentFace.isExposed(entity)) {
            PVec attachedPoint = currentFace.attachedBodyPoint(entity, bodyPosition, clearance);
            // The tolerance grows with clearance: clearance 0.6 gives max(1.35, 1.68) = 1.68.
            if (attachedPoint.distance(bodyPosition) > Math.max(1.35D, clearance * 2.8D)) {
                attachmentMissTicks++;
            } else {
                attachmentMissTicks = 0;
            }
            // Fewer than four misses keeps the current face and route untouched.
            if (attachmentMissTicks < 4) return;
            SurfaceFace nearest = nearbyAttachment(entity, bodyPosition, preferredNormal, clearance);
            currentFace = nearest;
            route = currentFace == null ? List.of() : List.of(currentFace);
            routeIndex = 0;
            attachmentMissTicks = 0;
            clearTransitionCache();
        } else {
            // A successful find clears the detach bookkeeping; a failure leaves currentFace null
            // and the route empty.
            currentFace = nearbyAttachment(entity, bodyPosition, preferredNormal, clearance);
            route = currentFace == null ? List.of() : List.of(currentFace);
            routeIndex = 0;
            attachmentMissTicks = 0;
            if (currentFace != null) {
                detachedTicks = 0;
                detachReason = "none";
            }
            clearTransitionCache();
        }
    }

    /**
     * Accepts the planner's nearest face only if its attached body point is close enough,
     * otherwise returns null.
     */
    private SurfaceFace nearbyAttachment(CaveStalkerEntity entity, PVec bodyPosition, PVec preferredNormal, double clearance) {
        SurfaceFace candidate = planner.nearestFace(entity, bodyPosition, preferredNormal, 2, clearance);
        if (candidate == null) return null;
        // For clearance 0.6 the limit is max(0.86, 1.11) = 1.11.
        double maximumDistance = Math.max(0.86D, clearance * 1.85D);
        return candidate.attachedBodyPoint(entity, bodyPosition, clearance).distance(bodyPosition) <= maximumDistance ? candidate : null;
    }

    /**
     * Uses the first occurrence when a face appears more than once in the route.
     */
    private void synchronizeRouteIndex() {
        if (route.isEmpty()) return;
        if (routeIndex < route.size() && route.get(routeIndex).equals(currentFace)) return;
        int index = route.indexOf(currentFace);
        if (index >= 0) routeIndex = index;
    }

    private void updateFrame(CaveStalkerEntity entity, PVec bodyPosition, PVec target, PVec preferredForward,
                             SurfaceFace from, SurfaceFace to, double clearance) {
        // Builds the frame either flat from one face or along a transition toward the next face;
        // the progress fields it updates persist into advanceRoute.
        PVec fromNormal = from.normal().normalize();
        primaryNormal = fromNormal.copy();
        // When there is no next face, secondary equals primary.
        secondaryNormal = to == null ? fromNormal.copy() : to.normal().normalize();

        SurfaceTransition activeTransition = null;
        if (to == null) {
            clearTransitionCache();
            this.transitioning = false;
            this.bridging = false;
            this.headingLocked = false;
            this.headingAlignment = 1.0D;
            this.transitionProgress = 0.0D;
            this.normalProgress = 0.0D;
            this.surfaceNormal = fromNormal;
            this.attachmentPoint = from.attachedBodyPoint(entity, bodyPosition, clearance);
            // With no next face, the waypoint is the face contact nearest the target, lifted off
            // the surface by clearance along the normal.
            this.routeWaypoint = from.nearestContact(entity, target).add(fromNormal.copy().multiply(clearance));
        } else {
            // A pair that neither changes the normal nor bridges is treated as a flat step toward
            // the next face's body point.
            activeTransition = transitionFor(entity, from, to, bodyPosition, clearance);
            this.transitioning = activeTransition.changesNormal();
            this.bridging = activeTransition.isBridge();
            if (!transitioning && !bridging) {
                this.headingLocked = false;
                this.headingAlignment = 1.0D;
                this.transitionProgress = 0.0D;
                this.normalProgress = 0.0D;
                this.surfaceNormal = fromNormal;
                this.attachmentPoint = from.attachedBodyPoint(entity, bodyPosition, clearance);
                this.routeWaypoint = to.bodyPoint(entity, clearance);
            } else {
                // Tangent sampled just past the start of the curve (t = 0.02) and flattened into
                // the current face plane; a degenerate result falls back to stableTangent.
                PVec approachTangent = projectOntoPlane(activeTransition.tangent(0.02D), fromNormal);
                if (approachTangent.isZero()) approachTangent = stableTangent(fromNormal);
                approachTangent.normalize();
                PVec currentForward = projectOntoPlane(preferredForward, fromNormal);
                if (currentForward.isZero()) currentForward = approachTangent.copy();
                currentForward.normalize();
                // Clamped to [-1, 1]; 1 means the entity already faces along the transition,
                // negative means it faces away.
                this.headingAlignment = Math.max(-1.0D, Math.min(1.0D, currentForward.dot(approachTangent)));
                // Lock heading only at the start of a normal-changing transition
                // (progress < 0.18) and only when the heading is badly misaligned
                // with the approach tangent (alignment < 0.62).
                this.headingLocked = transitioning
                        && transitionProgress < 0.18D
                        && headingAlignment < 0.62D;

                // Measure progress by projecting the body onto the transition
                // curve. Progress only moves forward, with a 0.025 slip tolerance.
                double measured = closestCurveParameter(bodyPosition, activeTransition);
                // Uses last tick's transitionProgress; with it at 0, measured is capped at 0.025
                // and smoothing 0.18 moves progress only to 0.0045.
                if (headingLocked) {
                    // Pin progress while the heading is locked.
                    measured = Math.min(measured, Math.max(0.025D, transitionProgress));
                } else if (measured < transitionProgress - 0.025D) {
                    measured = transitionProgress - 0.025D;
                }
                double smoothing = headingLocked ? 0.18D : 0.55D;
                // Example: at progress 0.5 with measured 0.3, measured is clamped to 0.475 and
                // progress becomes 0.5 + (0.475 - 0.5) * 0.55 = 0.48625, so slipping back is slow.
                transitionProgress += (measured - transitionProgress) * smoothing;
                transitionProgress = Math.max(0.0D, Math.min(1.0D, transitionProgress));

                // Corner gate: limit how far the normal may rotate toward the
                // destination face based on how many front and total probes are
                // supported by it.
                double supportNormalLimit;
                // Bridges are not limited; for example front 1 and total 2 give min(0.28, 0.24) =
                // 0.24, while front 2 and total 3 give 0.84.
                if (!transitioning) {
                    supportNormalLimit = 1.0D;
                } else if (frontDestinationSupportCount <= 0) {
                    supportNormalLimit = 0.04D;
                } else if (frontDestinationSupportCount == 1) {
                    supportNormalLimit = Math.min(0.28D, 0.16D + destinationSupportCount * 0.04D);
                } else if (frontDestinationSupportCount >= 2 && destinationSupportCount <= 2) {
                    supportNormalLimit = 0.58D;
                } else if (destinationSupportCount == 3) {
                    supportNormalLimit = 0.84D;
                } else {
                    supportNormalLimit = 1.0D;
                }
                // The target is the smaller of curve progress and the support limit, but never
                // below the current normalProgress, so the normal does not swing back.
                double desiredNormalProgress = Math.min(transitionProgress, supportNormalLimit);
                desiredNormalProgress = Math.max(normalProgress, desiredNormalProgress);
                // Moves 42% of the remaining gap per tick: from 0 toward 0.24 it reaches 0.1008.
                normalProgress += (desiredNormalProgress - normalProgress) * 0.42D;
                normalProgress = Math.max(0.0D, Math.min(1.0D, normalProgress));
                surfaceNormal = activeTransition.normal(normalProgress);
                attachmentPoint = activeTransition.point(normalProgress);
                // The waypoint sits a little ahead on the curve (0.10 for bridges, 0.12
                // otherwise), clamped to the curve end.
                routeWaypoint = activeTransition.point(Math.min(1.0D, normalProgress + (bridging ? 0.10D : 0.12D)));
            }
        }

        PVec tangent;
        // During a transition the heading follows the curve slightly ahead of the normal;
        // otherwise it points from the body to the waypoint within the surface plane.
        if (activeTransition != null && (transitioning || bridging)) {
            tangent = activeTransition.tangent(Math.min(1.0D, normalProgress + 0.03D));
            if (tangent.isZero()) tangent = projectOntoPlane(tangent, surfaceNormal);
        } else {
            PVec toWaypoint = routeWaypoint.copy().subtract(bodyPosition);
            tangent = projectOntoPlane(toWaypoint, surfaceNormal);
        }
        // Fallback chain when a candidate is degenerate: toward the target, then the caller's
        // forward, then a fixed perpendicular, so movementDirection is never zero.
        if (tangent.isZero()) tangent = projectOntoPlane(target.copy().subtract(bodyPosition), surfaceNormal);
        if (tangent.isZero()) tangent = projectOntoPlane(preferredForward, surfaceNormal);
        if (tangent.isZero()) tangent = stableTangent(surfaceNormal);
        movementDirection = tangent.normalize();
        desiredForward = movementDirection.copy();
    }

    /**
     * Equality on both faces decides reuse; the curve is built from the body position at the first
     * call for a pair and reused afterward.
     */
    private SurfaceTransition transitionFor(CaveStalkerEntity entity, SurfaceFace from, SurfaceFace to,
                                            PVec bodyPosition, double clearance) {
        if (cachedTransition == null || !from.equals(cachedTransitionFrom) || !to.equals(cachedTransitionTo)) {
            cachedTransitionFrom = from;
            cachedTransitionTo = to;
            cachedTransition = SurfaceTransition.between(entity, from, to, bodyPosition, clearance);
            // A new pair restarts progress and heading state, so progress from a previous
            // transition cannot carry over.
            transitionProgress = 0.0D;
            normalProgress = 0.0D;
            headingLocked = false;
            headingAlignment = 1.0D;
        }
        return cachedTransition;
    }

    /**
     * Promotes the route by one face once the body has reached the next face, subject to the
     * heading lock, support and progress gates below.
     */
    private void advanceRoute(CaveStalkerEntity entity, PVec bodyPosition, double clearance, SurfaceFace candidateNextFace) {
        if (candidateNextFace == null) return;
        // While the heading is locked, never promote the route.
        if (headingLocked) return;

        // Holding requires at least 2 front and 3 total destination probes.
        boolean destinationHeld = frontDestinationSupportCount >= 2 && destinationSupportCount >= 3;
        // A corner may be committed early with strong support, or once both
        // progress counters have reached 0.34 while the destination is held.
        boolean supportedCornerCommit = transitioning && destinationHeld && ((frontDestinationSupportCount >= 3 && destinationSupportCount >= 4) || (normalProgress >= 0.34D && transitionProgress >= 0.34D));
        // With route advance disallowed, a transition or bridge moves on only through a supported
        // corner commit.
        if ((transitioning || bridging) && !routeAdvanceAllowed && !supportedCornerCommit) return;
        // A corner needs the destination held and either a commit or normalProgress of 0.54; for
        // example front 2, total 3 and normalProgress 0.30 waits.
        if (transitioning && (!destinationHeld || (!supportedCornerCommit && normalProgress < 0.54D))) return;
        // Bridges advance only once the destination face supports some probes
        // and the normal has progressed far enough.
        if (bridging && (frontDestinationSupportCount < 1 || destinationSupportCount < 2 || normalProgress < 0.34D)) return;

        // Both points come from the same body position, so the flat-step test below compares how
        // far each face's attached point lies from the body.
        PVec nextPoint = candidateNextFace.attachedBodyPoint(entity, bodyPosition, clearance);
        PVec currentPoint = currentFace.attachedBodyPoint(entity, bodyPosition, clearance);
        boolean reached;
        // During transitions, 0.80 curve progress or proximity to the next face is enough even
        // without support commitment.
        if (transitioning || bridging) {
            reached = supportedCornerCommit
                    || transitionProgress >= 0.80D
                    || bodyPosition.distance(nextPoint) < Math.max(0.42D, clearance * 0.82D);
        } else {
            // For clearance 0.5 the radius is max(0.46, 0.41) = 0.46; otherwise the step is taken
            // once the next face's point is 0.12 closer than the current one's.
            reached = bodyPosition.distance(nextPoint) < Math.max(0.46D, clearance * 0.82D)
                    || bodyPosition.distance(nextPoint) + 0.12D < bodyPosition.distance(currentPoint);
        }
        if (!reached) return;

        currentFace = candidateNextFace;
        // Clamped so a promotion at the last entry cannot run past the route.
        routeIndex = Math.min(route.size() - 1, routeIndex + 1);
        // After promotion all three normals snap to the new face, so the next transition starts
        // from a flat frame.
        primaryNormal = currentFace.normal().normalize();
        secondaryNormal = primaryNormal.copy();
        surfaceNormal = primaryNormal.copy();
        transitioning = false;
        bridging = false;
        transitionProgress = 0.0D;
        normalProgress = 0.0D;
        headingLocked = false;
        headingAlignment = 1.0D;
        nextFace = routeIndex + 1 < route.size() ? route.get(routeIndex + 1) : null;
        clearTransitionCache();
    }

    /**
     * Forces transitionFor to rebuild on the next call, which also restarts progress.
     */
    private void clearTransitionCache() {
        cachedTransitionFrom = null;
        cachedTransitionTo = null;
        cachedTransition = null;
    }

    /**
     * Find the curve parameter `t` that minimizes squared distance from the
     * given world-space point to the transition curve. Coarse 29-sample grid
     * followed by 4 passes of local left/right refinement with a halving step.
     */
    private static double closestCurveParameter(PVec point, SurfaceTransition transition) {
        // The grid spaces samples 1/28 apart; the refinement then tries 1/56, 1/112, 1/224 and
        // 1/448 on each side, 37 curve evaluations in all.
        double bestT = 0.0D;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i <= 28; i++) {
            double t = i / 28.0D;
            double distance = transition.point(t).distanceSqr(point);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestT = t;
            }
        }
        // Each pass moves at most one step, so refinement stays within the grid cell chosen first
        // and can settle on a local minimum.
        double step = 1.0D / 56.0D;
        for (int pass = 0; pass < 4; pass++) {
            double left = Math.max(0.0D, bestT - step);
            double right = Math.min(1.0D, bestT + step);
            double leftDistance = transition.point(left).distanceSqr(point);
            double rightDistance = transition.point(right).distanceSqr(point);
            if (leftDistance < bestDistance) {
                bestDistance = leftDistance;
                bestT = left;
            }
            if (rightDistance < bestDistance) {
                bestDistance = rightDistance;
                bestT = right;
            }
            step *= 0.5D;
        }
        return bestT;
    }

    /**
     * Removes the component along normal; the result is only a true projection when normal has
     * unit length.
     */
    private static PVec projectOntoPlane(PVec vector, PVec normal) {
        return vector.copy().subtract(normal.copy().multiply(vector.dot(normal)));
    }

    /**
     * Picks a reference that is not nearly parallel to the normal, switching when |normal.y|
     * exceeds 0.8, and falls back to (1, 0, 0) if projection leaves nothing.
     */
    private static PVec stableTangent(PVec normal) {
        PVec reference = Math.abs(normal.y) > 0.8D ? ProceduralMath.FORWARD.copy() : ProceduralMath.UP.copy();
        PVec tangent = reference.subtract(normal.copy().multiply(reference.dot(normal)));
        if (tangent.isZero()) tangent = new PVec(1.0D, 0.0D, 0.0D);
        return tangent.normalize();
    }

    /**
     * False for NaN or infinite components, which is how the unset lastTarget is recognised.
     */
    private static boolean finite(PVec value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    public int detachCooldownTicks() { return detachCooldownTicks; }
    public int detachedTicks() { return detachedTicks; }
    public String detachReason() { return detachReason; }
    public boolean attached() { return attached; }
    public boolean transitioning() { return transitioning; }
    public boolean bridging() { return bridging; }
    public double transitionProgress() { return transitionProgress; }
    /**
     * Vector getters return copy() results so callers cannot change the controller's frame in
     * place.
     */
    public PVec surfaceNormal() { return surfaceNormal.copy(); }
    public PVec primaryNormal() { return primaryNormal.copy(); }
    public PVec secondaryNormal() { return secondaryNormal.copy(); }

    /**
     * Returns one or two probe normals. Outside a transition this is just the
     * current-face normal; during a normal-changing transition it also exposes
     * the next-face normal when it differs noticeably from the current one.
     */
    public List<PVec> probeNormals() {
        // The second normal appears only while transitioning and when the two normals' dot product
        // is under 0.98, about 11 degrees apart.
        List<PVec> normals = new ArrayList<>(2);
        normals.add(primaryNormal());
        if (transitioning && secondaryNormal.dot(primaryNormal) < 0.98D) {
            normals.add(secondaryNormal());
        }
        return normals;
    }
    public PVec movementDirection() { return movementDirection.copy(); }
    public PVec desiredForward() { return desiredForward.copy(); }
    public PVec attachmentPoint() { return attachmentPoint.copy(); }
    public PVec routeWaypoint() { return routeWaypoint.copy(); }
    public boolean headingLocked() { return headingLocked; }
    public double headingAlignment() { return headingAlignment; }
    public double normalProgress() { return normalProgress; }
    public int destinationSupportCount() { return destinationSupportCount; }
    public int frontDestinationSupportCount() { return frontDestinationSupportCount; }
    public String status() { return status; }
    public SurfaceFace currentFace() { return currentFace; }
    public SurfaceFace nextFace() { return nextFace; }
    /**
     * List.copyOf returns an unmodifiable snapshot, so later route changes do not show up in it.
     */
    public List<SurfaceFace> route() { return List.copyOf(route); }
}

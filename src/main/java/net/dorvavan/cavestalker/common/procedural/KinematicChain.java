/*
 * Poses a chain of segments hanging from a root point so that its last point reaches a target, and
 * writes the result into each segment's position. fabrik and fabrikConstrained run FABRIK passes:
 * a forward pass from the target, then a backward pass from the root, followed by either a pole
 * twist or limits on joint cones, the midline and the knee bend. solveSpiderLeg instead
 * grid-searches a four-segment leg pose and falls back to a relaxed, pole-guided FABRIK. Every
 * solver records in lastTargetReachable whether the target was treated as reachable, and
 * canSolveSpiderLeg runs a solve and then restores both the pose and that flag. Segment i's length
 * is its distance from the previous point, which for segment 0 is the root.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

public final class KinematicChain {
    public final PVec root;
    public final List<ChainSegment> segments;
    /**
     * Caps the FABRIK passes per solve; the loop exits early once the end lies within tolerance of
     * the target.
     */
    public int maxIterations = 18;
    /**
     * A distance in position units, compared squared, so 0.006 becomes 3.6e-5 against distanceSqr.
     */
    public double tolerance = 0.006;
    /**
     * Written by every solve; true only when the last solver accepted the target as reachable and,
     * for the spider solver, its pose also passed the length check.
     */
    private boolean lastTargetReachable = true;

    /**
     * Used by clampKneeBendAngle, which turns them into an allowed deviation between the femur and
     * tibia directions of 180 minus max to 180 minus min, which is 30 to 160 degrees with these
     * values.
     */
    public double kneeMinBendDeg = 20.0;
    public double kneeMaxBendDeg = 150.0;
    /**
     * Half-angles for applyAngleConstraints: the first segment stays within coxaConeDeg of a rest
     * direction, and each later segment stays within jointConeDeg of the segment before it.
     */
    public double coxaConeDeg    = 65.0;
    public double jointConeDeg   = 80.0;
    /**
     * Smallest offset along outward, measured from the root, that applyAngleConstraints lets any
     * joint keep; joints nearer the midline or across it are pushed out.
     */
    public double midlinePush = 0.0001;

    /**
     * Keeps the given root and list objects themselves, so the solvers write into the caller's
     * segment positions and read the root wherever the caller has moved it.
     */
    public KinematicChain(PVec root, List<ChainSegment> segments) {
        this.root = root;
        this.segments = segments;
    }

    public void fabrik(PVec target) { fabrik(target, null); }

    /**
     * Plain FABRIK with an optional pole that twists each interior joint toward bendPole after
     * every pass.
     */
    public void fabrik(PVec target, PVec bendPole) {
        if (segments.isEmpty()) {
            lastTargetReachable = true;
            return;
        }

        double arm = totalLength();
        double dist = root.distance(target);

        // Targets up to 0.2% beyond full reach are still iterated, so an arm of 10 accepts a
        // target at 10.015; farther or non-finite targets lay the chain straight toward them and
        // clear the flag.
        if (!Double.isFinite(dist) || dist > arm * 1.002) {
            lastTargetReachable = false;
            straightenToTarget(target);
            return;
        }

        lastTargetReachable = true;

        double tolSqr = tolerance * tolerance;
        // Each pass pins the end on the target and then re-anchors at the root, so the root side
        // keeps exact lengths while the end may miss by up to the tolerance, or more if the
        // iterations run out.
        for (int it = 0; it < maxIterations; it++) {
            fabrikForward(target);
            fabrikBackward();
            if (bendPole != null) applyPoleConstraint(bendPole);

            if (endEffector().distanceSqr(target) < tolSqr) {
                break;
            }
        }
    }

    /**
     * Places the leg's last point on the target with the leg bending outward from the surface, and
     * returns whether an exact-length pose was found; unreachable targets still receive a relaxed
     * pose.
     */
    public boolean solveSpiderLeg(PVec target, PVec surfaceNormal, PVec outward) {
        // Chains with other than four segments get plain FABRIK, with a pole set 0.72 of the full
        // length outward and 0.30 along the normal from the root.
        if (segments.size() != 4) {
            PVec normal = surfaceNormal != null && !surfaceNormal.isZero() ? surfaceNormal.copy().normalize() : ProceduralMath.UP.copy();
            PVec out = outward != null && !outward.isZero() ? outward.copy().normalize() : stablePerpendicular(normal, ProceduralMath.FORWARD);
            PVec pole = root.copy().add(out.multiply(totalLength() * 0.72)).add(normal.multiply(totalLength() * 0.30));
            fabrik(target, pole);
            return lastTargetReachable;
        }

        // The pose before solving, used to favour candidates near the current pose so the leg does
        // not jump between solutions.
        List<PVec> before = snapshotPose();
        double upper = segments.get(0).length;
        double fore = segments.get(1).length;
        double tarsus = segments.get(2).length;
        double finalSegment = segments.get(3).length;
        PVec rootToTarget = target.copy().subtract(root);
        double reach = rootToTarget.length();
        double arm = upper + fore + tarsus + finalSegment;
        PVec normal = surfaceNormal != null && !surfaceNormal.isZero() ? surfaceNormal.copy().normalize() : ProceduralMath.UP.copy();
        PVec outDir = outward == null ? new PVec() : outward.copy();
        // Removes the normal component so that outward lies in the surface plane; a missing or
        // normal-parallel outward is replaced by a perpendicular.
        outDir.subtract(normal.copy().multiply(outDir.dot(normal)));
        if (outDir.isZero()) outDir = stablePerpendicular(normal, ProceduralMath.FORWARD);
        outDir.normalize();

        // A target at the root or beyond 99.8% of full reach goes to the relaxed solver.
        if (!Double.isFinite(reach) || reach < 1.0E-7 || reach > arm * 0.998) {
            solveRelaxedSpiderLeg(target, normal, outDir);
            lastTargetReachable = false;
            return false;
        }

        PVec line = rootToTarget.copy().normalize();
        // Preferred directions: the first segment leaves mostly outward and slightly up, and the
        // last segment rises from the foot mostly along the normal; the search blends each one
        // from this preference toward the root-to-target line.
        PVec intendedCoxaDirection = outDir.copy().multiply(0.92).add(normal.copy().multiply(0.38)).add(line.copy().multiply(0.08)).normalize();
        PVec intendedTarsusDirection = normal.copy().multiply(0.86).subtract(outDir.copy().multiply(0.24)).subtract(line.copy().multiply(0.10)).normalize();
        // Triangle inequality for the fore and tarsus segments with a 1e-4 margin, so that a knee
        // exists for every candidate that passes.
        double minMiddle = Math.abs(fore - tarsus) + 1.0E-4;
        double maxMiddle = fore + tarsus - 1.0E-4;
        PVec bestCoxa = null;
        PVec bestKnee = null;
        PVec bestTarsus = null;
        double bestScore = Double.MAX_VALUE;

        // A 15 by 15 grid: coxaStep sets the first joint out from the root, tarsusStep sets the
        // third joint back from the target, and the knee is solved between them, giving up to 225
        // candidates.
        for (int coxaStep = 0; coxaStep <= 14; coxaStep++) {
            double coxaBlend = coxaStep / 14.0;
            PVec coxaDir = normalizedBlend(intendedCoxaDirection, line, coxaBlend);
            PVec coxa = root.copy().add(coxaDir.multiply(upper));

            for (int tarsusStep = 0; tarsusStep <= 14; tarsusStep++) {
                double tarsusBlend = tarsusStep / 14.0;
                // Blends toward the reversed line, so at full blend the tarsus point lies straight
                // back from the target toward the root.
                PVec tarsusDir = normalizedBlend(intendedTarsusDirection, line.copy().multiply(-1.0), tarsusBlend);
                PVec tarsusPoint = target.copy().add(tarsusDir.multiply(finalSegment));
                double middle = coxa.distance(tarsusPoint);
                if (middle < minMiddle || middle > maxMiddle) continue;

                // The knee lies on the circle where the spheres around coxa and ankle intersect.
                PVec coxaToTarsus = tarsusPoint.copy().subtract(coxa).normalize();
                // a is the distance from coxa along the axis to the circle's centre, and h is the
                // circle's radius; for example, fore 3, tarsus 4 and middle 5 give a = (9 - 16 +
                // 25) / 10 = 1.8 and h = sqrt(9 - 3.24) = 2.4.
                double a = (fore * fore - tarsus * tarsus + middle * middle) / (2.0 * middle);
                double hRadius = fore * fore - a * a;
                if (hRadius < -1.0E-6) continue;
                double h = Math.sqrt(Math.max(0.0, hRadius));
                // The bend hint is outward plus some normal, with its component along the
                // coxa-to-ankle axis removed so that it points across the circle; if it is
                // parallel to that axis, a perpendicular is used instead.
                PVec kneeBend = outDir.copy().multiply(1.18).add(normal.copy().multiply(0.42));
                kneeBend.subtract(coxaToTarsus.copy().multiply(kneeBend.dot(coxaToTarsus)));
                if (kneeBend.isZero()) kneeBend = stablePerpendicular(coxaToTarsus, normal);
                kneeBend.normalize();
                PVec mid = coxa.copy().add(coxaToTarsus.copy().multiply(a));
                PVec kneeCandidate0 = mid.copy().add(kneeBend.copy().multiply(h));
                PVec kneeCandidate1 = mid.copy().subtract(kneeBend.copy().multiply(h));
                PVec knee = selectContinuousKnee(kneeCandidate0, kneeCandidate1, mid, kneeBend);
                if (!finite(coxa) || !finite(knee) || !finite(tarsusPoint) || !finite(target)) continue;

                // Lower scores win: full coxa blend costs 0.18 and full tarsus blend 0.12, growing
                // quadratically, plus 0.42 times the distance from the previous pose, plus 1.0 if
                // the knee sits against the bend hint.
                double score = coxaBlend * coxaBlend * 0.18 + tarsusBlend * tarsusBlend * 0.12;
                score += poseDistanceScore(coxa, knee, tarsusPoint, target, before) * 0.42;
                double kneeBendSide = knee.copy().subtract(mid).dot(kneeBend);
                if (kneeBendSide < -0.01) score += 1.0;
                if (score < bestScore) {
                    bestScore = score;
                    bestCoxa = coxa;
                    bestKnee = knee;
                    bestTarsus = tarsusPoint;
                }
            }
        }

        // No grid point passed the triangle and finiteness checks.
        if (bestCoxa == null || bestKnee == null || bestTarsus == null) {
            solveRelaxedSpiderLeg(target, normal, outDir);
            lastTargetReachable = false;
            return false;
        }

        // The foot is set exactly on the target, and validateLengths then requires every segment
        // to be within 0.0025 of its length before the pose is accepted.
        segments.get(0).position.set(bestCoxa);
        segments.get(1).position.set(bestKnee);
        segments.get(2).position.set(bestTarsus);
        segments.get(3).position.set(target);
        lastTargetReachable = validateLengths(0.0025);
        if (!lastTargetReachable) {
            solveRelaxedSpiderLeg(target, normal, outDir);
            lastTargetReachable = false;
        }
        return lastTargetReachable;
    }

    /**
     * Sums each new joint's distance from its snapshot position, with the foot weighted 0.35; a
     * snapshot of the wrong size contributes nothing.
     */
    private double poseDistanceScore(PVec coxa, PVec knee, PVec tarsus, PVec foot, List<PVec> before) {
        if (before == null || before.size() != segments.size()) return 0.0;
        return coxa.distance(before.get(0)) + knee.distance(before.get(1)) + tarsus.distance(before.get(2)) + foot.distance(before.get(3)) * 0.35;
    }

    /**
     * Fallback pose that moves the target to between 16% and 94% of full reach and runs
     * pole-guided FABRIK. With an arm of 10, a target 12 away is pulled to 9.4 along the same
     * direction, and a target 1 away is replaced by a point 2.2 along outDir.
     */
    private void solveRelaxedSpiderLeg(PVec target, PVec normal, PVec outDir) {
        double arm = totalLength();
        PVec delta = target.copy().subtract(root);
        if (delta.isZero()) delta = outDir != null && !outDir.isZero() ? outDir.copy() : stablePerpendicular(normal, ProceduralMath.FORWARD);
        double reach = delta.length();
        PVec safeTarget = target.copy();
        if (reach > arm * 0.94) {
            safeTarget = root.copy().add(delta.normalize().multiply(arm * 0.94));
        } else if (reach < arm * 0.16) {
            PVec dir = outDir != null && !outDir.isZero() ? outDir.copy().normalize() : stablePerpendicular(normal, ProceduralMath.FORWARD);
            safeTarget = root.copy().add(dir.multiply(arm * 0.22));
        }
        PVec outward = outDir != null && !outDir.isZero() ? outDir.copy().normalize() : stablePerpendicular(normal, ProceduralMath.FORWARD);
        PVec n = normal != null && !normal.isZero() ? normal.copy().normalize() : ProceduralMath.UP.copy();
        PVec pole = root.copy().add(outward.multiply(arm * 0.62)).add(n.multiply(arm * 0.28));
        fabrik(safeTarget, pole);
        // fabrik set the flag true for the moved target, so it is cleared here because the
        // requested target was not reached.
        lastTargetReachable = false;
    }

    public boolean lastTargetReachable() {
        return lastTargetReachable;
    }

    /**
     * Trial solve: reports whether solveSpiderLeg would succeed, then puts back every segment
     * position and the reachability flag.
     */
    public boolean canSolveSpiderLeg(PVec target, PVec surfaceNormal, PVec outward) {
        List<PVec> before = snapshotPose();
        boolean previousReachable = lastTargetReachable;
        boolean ok = solveSpiderLeg(target, surfaceNormal, outward);
        restorePose(before);
        lastTargetReachable = previousReachable;
        return ok;
    }

    public double totalLength() {
        double total = 0;
        for (ChainSegment segment : segments) {
            total += segment.length;
        }
        return total;
    }

    /**
     * Lays the segments end to end from the root, each along its own initDirection rotated by
     * surfaceRotation; a direction that comes out zero uses FORWARD instead.
     */
    public void straightenDirection(Quaternionf surfaceRotation) {
        PVec cur = root.copy();
        for (ChainSegment segment : segments) {
            PVec world = segment.initDirection.copy().rotate(surfaceRotation);
            if (world.isZero()) world = ProceduralMath.FORWARD.copy();
            cur.add(world.normalize().multiply(segment.length));
            segment.position.set(cur);
        }
    }

    /**
     * Picks the candidate lying farther along bendHint by more than 1e-5. On a tie it picks the
     * one nearer the current knee, unless that knee is non-finite or within 1e-4 of the root, in
     * which case it picks candidate0.
     */
    private PVec selectContinuousKnee(PVec candidate0, PVec candidate1, PVec mid, PVec bendHint) {
        PVec existingKnee = segments.get(1).position;
        double side0 = candidate0.copy().subtract(mid).dot(bendHint);
        double side1 = candidate1.copy().subtract(mid).dot(bendHint);
        if (side0 >= side1 + 1.0E-5) return candidate0;
        if (side1 >= side0 + 1.0E-5) return candidate1;
        boolean hasExisting = finite(existingKnee) && existingKnee.distanceSqr(root) > 1.0E-8;
        if (hasExisting) return existingKnee.distanceSqr(candidate0) <= existingKnee.distanceSqr(candidate1) ? candidate0 : candidate1;
        return candidate0;
    }

    /**
     * Checks each segment's distance from its predecessor, starting at the root, against that
     * segment's length within epsilon.
     */
    private boolean validateLengths(double epsilon) {
        PVec prev = root;
        for (ChainSegment segment : segments) {
            if (Math.abs(prev.distance(segment.position) - segment.length) > epsilon) return false;
            prev = segment.position;
        }
        return true;
    }

    /**
     * Stores copies, so later solves do not alter the snapshot.
     */
    private List<PVec> snapshotPose() {
        List<PVec> out = new ArrayList<>(segments.size());
        for (ChainSegment segment : segments) out.add(segment.position.copy());
        return out;
    }

    private void restorePose(List<PVec> pose) {
        if (pose == null || pose.size() != segments.size()) return;
        for (int i = 0; i < segments.size(); i++) segments.get(i).position.set(pose.get(i));
    }

    private PVec stablePole(PVec normal, PVec outward, double arm) {
        PVec n = normal != null && !normal.isZero() ? normal.copy().normalize() : ProceduralMath.UP.copy();
        PVec out = outward != null && !outward.isZero() ? outward.copy().normalize() : stablePerpendicular(n, ProceduralMath.FORWARD);
        return root.copy().add(out.multiply(arm * 0.72)).add(n.multiply(arm * 0.30));
    }

    /**
     * Normalized linear blend of a toward b; if the two cancel out, it falls back to b's
     * direction.
     */
    private static PVec normalizedBlend(PVec a, PVec b, double t) {
        PVec out = a.copy().multiply(1.0 - t).add(b.copy().multiply(t));
        return out.isZero() ? b.copy().normalize() : out.normalize();
    }

    /**
     * Projects forward into the plane of a unit-length normal. If forward is parallel to the
     * normal, it projects UP instead, or FORWARD when |normal.y| is at least 0.85, with (1, 0, 0)
     * as a last resort.
     */
    private static PVec stablePerpendicular(PVec normal, PVec forward) {
        PVec out = forward.copy().subtract(normal.copy().multiply(forward.dot(normal)));
        if (out.isZero()) {
            PVec fallback = Math.abs(normal.y) < 0.85 ? ProceduralMath.UP.copy() : ProceduralMath.FORWARD.copy();
            out = fallback.subtract(normal.copy().multiply(fallback.dot(normal)));
        }
        if (out.isZero()) out = new PVec(1, 0, 0);
        return out.normalize();
    }

    /**
     * Used for out-of-reach targets; a target at the root uses FORWARD as its direction.
     */
    private void straightenToTarget(PVec target) {
        PVec dir = target.copy().subtract(root);
        if (dir.isZero()) dir = ProceduralMath.FORWARD.copy();
        dir.normalize();
        PVec cursor = root.copy();
        for (ChainSegment segment : segments) {
            cursor.add(dir.copy().multiply(segment.length));
            segment.position.set(cursor);
        }
    }

    /**
     * Forward pass: pins the last point on the target, then walks back placing each earlier point
     * at its successor's length from that successor, which can leave segment 0 off its length from
     * the root.
     */
    private void fabrikForward(PVec target) {
        segments.get(segments.size() - 1).position.set(target);

        for (int i = segments.size() - 1; i >= 1; i--) {
            ChainSegment pull = segments.get(i);
            ChainSegment moving = segments.get(i - 1);
            moveSegment(moving.position, pull.position, pull.length);
        }
    }

    /**
     * Backward pass: re-anchors segment 0 at its length from the root, then places each later
     * point at its own length from the one before, which may pull the end off the target.
     */
    private void fabrikBackward() {
        moveSegment(segments.get(0).position, root, segments.get(0).length);

        for (int i = 1; i < segments.size(); i++) {
            ChainSegment pull = segments.get(i - 1);
            ChainSegment moving = segments.get(i);
            moveSegment(moving.position, pull.position, moving.length);
        }
    }

    /**
     * Rotates each interior joint about the line through its two neighbours until it lies in the
     * half-plane holding the pole. Because the axis passes through both neighbours, both adjoining
     * lengths are kept. Joints are handled from the root outward, so later joints see
     * already-moved neighbours.
     */
    private void applyPoleConstraint(PVec pole) {
        if (segments.size() < 2) return;

        for (int i = 1; i < segments.size(); i++) {
            PVec a = pointAt(i - 1);
            PVec joint = pointAt(i);
            PVec b = pointAt(i + 1);
            PVec axis = b.copy().subtract(a);
            if (axis.isZero()) continue;
            axis.normalize();

            PVec jointVec = joint.copy().subtract(a);
            PVec poleVec = pole.copy().subtract(a);
            PVec jp = reject(jointVec, axis);
            PVec pp = reject(poleVec, axis);
            if (jp.isZero() || pp.isZero()) continue;
            jp.normalize();
            pp.normalize();

            // Signed angle around the axis from the joint's offset to the pole's offset, so atan2
            // covers the full range from -pi to pi.
            double sin = axis.dot(jp.cross(pp));
            double cos = clamp(jp.dot(pp), -1.0, 1.0);
            double angle = Math.atan2(sin, cos);
            PVec corrected = rotateAroundAxis(jointVec, axis, angle).add(a);
            // pointAt(i) is segment i-1's position, so this writes back the joint that was just
            // rotated.
            segments.get(i - 1).position.set(corrected);
        }
    }

    /**
     * Index 0 is the root and index k is segment k-1's position; indices past the end clamp to the
     * end effector.
     */
    private PVec pointAt(int index) {
        if (index <= 0) return root;
        return segments.get(Math.min(segments.size() - 1, index - 1)).position;
    }

    private static PVec reject(PVec from, PVec axis) {
        return from.copy().subtract(axis.copy().multiply(from.dot(axis)));
    }

    /**
     * Rodrigues' rotation of vector about a unit axis by angle radians.
     */
    private static PVec rotateAroundAxis(PVec vector, PVec axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        PVec a = vector.copy().multiply(cos);
        PVec b = axis.cross(vector).multiply(sin);
        PVec c = axis.copy().multiply(axis.dot(vector) * (1.0 - cos));
        return a.add(b).add(c);
    }

    /**
     * Places moving on the line from pull through moving, exactly length from pull; if the two
     * points coincide, it is placed length behind pull along FORWARD.
     */
    private static void moveSegment(PVec moving, PVec pull, double length) {
        PVec dir = pull.copy().subtract(moving);
        if (dir.isZero()) dir = ProceduralMath.FORWARD.copy();
        dir.normalize();
        moving.set(pull).subtract(dir.multiply(length));
    }

    /**
     * Returns the live position object, or the root itself when there are no segments.
     */
    public PVec endEffector() {
        return segments.isEmpty() ? root : segments.get(segments.size() - 1).position;
    }

    /**
     * Returns copies: the root followed by each segment position, one more point than there are
     * segments.
     */
    public List<PVec> points() {
        List<PVec> out = new ArrayList<>(segments.size() + 1);
        out.add(root.copy());
        for (ChainSegment segment : segments) {
            out.add(segment.position.copy());
        }
        return out;
    }

    private static boolean finite(PVec vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * FABRIK that applies joint cones, the midline push and a preferred bend side after every
     * pass; reachability is decided as in fabrik.
     */
    public void fabrikConstrained(PVec target, PVec surfaceNormal, PVec outward, PVec forward) {
        if (segments.isEmpty()) { lastTargetReachable = true; return; }

        double arm = totalLength();
        double dist = root.distance(target);
        if (!Double.isFinite(dist) || dist > arm * 1.002) {
            lastTargetReachable = false;
            straightenToTarget(target);
            return;
        }
        lastTargetReachable = true;

        PVec n = surfaceNormal != null && !surfaceNormal.isZero()
                ? surfaceNormal.copy().normalize() : ProceduralMath.UP.copy();
        PVec ref = forward != null && !forward.isZero() ? forward.copy() : ProceduralMath.FORWARD.copy();
        PVec o = outward != null && !outward.isZero()
                ? outward.copy() : stablePerpendicular(n, ref);
        // Outward is flattened into the surface plane; forward is used only to build a
        // perpendicular when outward is missing or lies along the normal.
        o.subtract(n.copy().multiply(o.dot(n)));
        if (o.isZero()) o = stablePerpendicular(n, ref);
        o.normalize();

        // The bend side is outward tilted up by 0.6 of the normal.
        PVec bendPref = o.copy().add(n.copy().multiply(0.6)).normalize();

        double tolSqr = tolerance * tolerance;
        for (int it = 0; it < maxIterations; it++) {
            fabrikForward(target);
            fabrikBackward();
            applyAngleConstraints(n, o, bendPref);
            if (endEffector().distanceSqr(target) < tolSqr) break;
        }
        // One more constraint pass, run whether the loop stopped on tolerance or ran out of
        // iterations; it can move the end off the target.
        applyAngleConstraints(n, o, bendPref);
    }

    /**
     * Walks the segments from the root, rebuilding each point from the already corrected previous
     * point, so segment lengths are restored after each adjustment.
     */
    private void applyAngleConstraints(PVec surfaceNormal, PVec outward, PVec bendPref) {
        PVec coxaRest = outward.copy().multiply(0.9).add(surfaceNormal.copy().multiply(0.45)).normalize();

        PVec prevDir = null;
        PVec prev = root;

        for (int i = 0; i < segments.size(); i++) {
            PVec cur = segments.get(i).position;
            PVec dir = cur.copy().subtract(prev);
            double len = dir.length();
            // A zero-length segment is skipped, and the next one is clamped against the last valid
            // direction, or not clamped at all if none exists yet.
            if (len < 1.0e-9) { prev = cur; continue; }
            dir.multiply(1.0 / len);
            len = segments.get(i).length;

            // The first segment is held near a rest direction of 0.9 outward plus 0.45 normal;
            // each later segment is held relative to the segment before it.
            PVec refAxis = (i == 0) ? coxaRest : prevDir;
            double coneDeg = (i == 0) ? coxaConeDeg : jointConeDeg;
            dir = clampToCone(dir, refAxis, coneDeg);

            cur.set(prev).add(dir.copy().multiply(len));

            double side = cur.copy().subtract(root).dot(outward);
            // A joint too near or past the midline is moved outward by the shortfall, and then its
            // distance from prev is reset to the segment length along the new direction.
            if (side < midlinePush) {
                PVec corr = cur.copy().add(outward.copy().multiply(midlinePush - side)).subtract(prev);
                double cl = corr.length();
                if (cl > 1.0e-9) cur.set(prev).add(corr.multiply(len / cl));
            }

            // Interior joints only: bp is bendPref with its part along the root-to-end chord
            // removed, and a joint on the negative side is mirrored across that plane and its
            // length restored. The chord uses the end position as stored before later segments
            // move in this pass.
            if (i >= 1 && i < segments.size() - 1) {
                PVec chord = endEffector().copy().subtract(root);
                if (!chord.isZero()) chord.normalize();
                PVec rel = cur.copy().subtract(root);
                PVec bp = bendPref.copy().subtract(chord.copy().multiply(bendPref.dot(chord)));
                if (!bp.isZero()) {
                    bp.normalize();
                    double b = rel.dot(bp);
                    if (b < 0) {
                        cur.add(bp.copy().multiply(-2.0 * b));
                        PVec cd = cur.copy().subtract(prev);
                        double cl = cd.length();
                        if (cl > 1.0e-9) cur.set(prev).add(cd.multiply(len / cl));
                    }
                }
            }

            prevDir = cur.copy().subtract(prev).normalize();
            prev = cur;
        }

        // The knee limit applies only to four-segment chains.
        if (segments.size() == 4) clampKneeBendAngle();
    }

    /**
     * Returns dir unchanged when it lies within halfAngleDeg of axis; otherwise it swings dir to
     * the cone edge in the plane of dir and axis. With 65 degrees, a dir at 90 degrees comes back
     * at 65, and a dir exactly opposite the axis returns the axis.
     */
    private PVec clampToCone(PVec dir, PVec axis, double halfAngleDeg) {
        if (axis == null || axis.isZero()) return dir;
        PVec ax = axis.copy().normalize();
        double cos = clamp(dir.dot(ax), -1.0, 1.0);
        double maxCos = Math.cos(Math.toRadians(halfAngleDeg));
        if (cos >= maxCos) return dir;
        PVec perp = dir.copy().subtract(ax.copy().multiply(cos));
        if (perp.isZero()) return ax.copy();
        perp.normalize();
        double sin = Math.sqrt(Math.max(0.0, 1.0 - maxCos * maxCos));
        return ax.copy().multiply(maxCos).add(perp.multiply(sin)).normalize();
    }

    // Limits the angle between the femur and tibia directions by rotating the ankle and foot around the knee.
    private void clampKneeBendAngle() {
        PVec coxa = segments.get(0).position;
        PVec knee = segments.get(1).position;
        PVec ankle = segments.get(2).position;
        PVec inDir = knee.copy().subtract(coxa);
        PVec outDir = ankle.copy().subtract(knee);
        double li = inDir.length(), lo = outDir.length();
        if (li < 1.0e-9 || lo < 1.0e-9) return;
        inDir.multiply(1.0 / li);
        outDir.multiply(1.0 / lo);
        // bendDeg is the deviation from straight, 0 for a straight leg. For example, a bendDeg of
        // 10 rotates the ankle and foot a further 20 degrees about the axis in cross out, opening
        // the angle to 30; a perfectly straight leg has no axis and is left unchanged.
        double bendDeg = Math.toDegrees(Math.acos(clamp(inDir.dot(outDir), -1.0, 1.0)));
        double minBend = 180.0 - kneeMaxBendDeg, maxBend = 180.0 - kneeMinBendDeg;
        double clamped = clamp(bendDeg, minBend, maxBend);
        if (Math.abs(clamped - bendDeg) < 1.0e-4) return;
        PVec axis = inDir.cross(outDir);
        if (axis.isZero()) return;
        axis.normalize();
        double angle = Math.toRadians(clamped - bendDeg);
        PVec newOut = rotateAroundAxis(outDir, axis, angle).normalize();
        PVec foot = segments.get(3).position;
        foot.set(knee).add(rotateAroundAxis(foot.copy().subtract(knee), axis, angle));
        segments.get(2).position.set(knee).add(newOut.multiply(lo));
    }
}

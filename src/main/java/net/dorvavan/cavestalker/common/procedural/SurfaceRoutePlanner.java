/*
 * Finds routes across block faces for a wall-climbing entity with a bounded A* search, in which
 * each node is a SurfaceFace and edges come from neighbors. nearestFace picks a starting face near
 * the body, plan searches from it toward a target point, and routeStillValid rechecks the next few
 * faces of a stored route against the current world. Each candidate face must be exposed and must
 * leave room for the entity's bounding box at its body point and along the SurfaceTransition
 * samples between faces. An optional required goal normal steers the search onto surfaces of a
 * given orientation through costs, heuristic penalties and goal tests that share one 0.82
 * dot-product threshold.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class SurfaceRoutePlanner {
    /**
     * Cap on queue polls per search. When it is reached, plan returns the best partial route found
     * so far rather than an empty list.
     */
    private static final int MAX_SEARCH_NODES = 1150;
    /**
     * Per-axis block distance from the start face beyond which neighbours are skipped, confining
     * the search to a 37-block cube.
     */
    private static final int MAX_BLOCK_RADIUS = 18;
    /**
     * A face is a goal once its body point lies within this distance of the target; only the
     * in-plane distance counts when the required normal matches.
     */
    private static final double GOAL_DISTANCE = 1.85;

    /**
     * Scans every block in a cube of side 2*radius+1 around the body, and all six sides of each
     * block. Exposed faces whose attached body point has clearance are scored by squared distance
     * plus a normal penalty of up to 0.84. With preferred UP, a floor adds 0, a wall 0.42 and a
     * ceiling 0.84. Returns null when no face qualifies.
     */
    public SurfaceFace nearestFace(CaveStalkerEntity entity, PVec bodyPosition, PVec preferredNormal, int radius, double clearance) {
        BlockPos center = BlockPos.m_274561_(bodyPosition.x, bodyPosition.y, bodyPosition.z);
        SurfaceFace best = null;
        double bestScore = Double.MAX_VALUE;
        // A null or zero preferred normal defaults to UP, so floors win ties.
        PVec preferred = preferredNormal == null || preferredNormal.isZero() ? ProceduralMath.UP.copy() : preferredNormal.copy().normalize();

        for (BlockPos raw : BlockPos.m_121940_(center.m_7918_(-radius, -radius, -radius), center.m_7918_(radius, radius, radius))) {
            BlockPos block = raw.m_7949_();
            for (Direction face : Direction.values()) {
                SurfaceFace candidate = new SurfaceFace(block, face);
                if (!candidate.isExposed(entity)) {
                    continue;
                }
                PVec attached = candidate.attachedBodyPoint(entity, bodyPosition, clearance);
                if (!bodyHasClearance(entity, attached)) {
                    continue;
                }
                double distance = attached.distanceSqr(bodyPosition);
                double normalPenalty = Math.max(0.0, 1.0 - candidate.normal().dot(preferred)) * 0.42;
                double score = distance + normalPenalty;
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        return best;
    }

    public List<SurfaceFace> plan(CaveStalkerEntity entity, SurfaceFace start, PVec target, double clearance) {
        return plan(entity, start, target, clearance, null);
    }

    public List<SurfaceFace> plan(CaveStalkerEntity entity, SurfaceFace start, PVec target, double clearance, PVec requiredGoalNormal) {
        return plan(entity, start, target, clearance, requiredGoalNormal, true);
    }

    /**
     * Returns an empty list only when start is null or no longer exposed. Otherwise the route is
     * non-empty and begins with start, even when no goal was reached. The recursive call passes
     * false for allowForcedNormalTakeoff, so the forced takeoff is tried at most once per request.
     */
    private List<SurfaceFace> plan(CaveStalkerEntity entity, SurfaceFace start, PVec target, double clearance, PVec requiredGoalNormal, boolean allowForcedNormalTakeoff) {
        if (start == null || !start.isExposed(entity)) {
            return List.of();
        }

        PVec requiredNormal = requiredGoalNormal == null || requiredGoalNormal.isZero() ? null : requiredGoalNormal.copy().normalize();
        // When starting on a surface with the wrong orientation, try stepping straight onto a matching neighbour first
        if (allowForcedNormalTakeoff && shouldForceGoalNormalTakeoff(start, requiredNormal)) {
            SurfaceFace matchingNeighbor = bestGoalNormalNeighbor(entity, start, target, clearance, requiredNormal);
            if (matchingNeighbor != null) {
                // The suffix is searched from the matching neighbour; if that search comes back
                // empty, control falls through to a normal search from start.
                List<SurfaceFace> suffix = plan(entity, matchingNeighbor, target, clearance, requiredNormal, false);
                if (!suffix.isEmpty()) {
                    List<SurfaceFace> forced = new ArrayList<>(suffix.size() + 1);
                    forced.add(start);
                    forced.addAll(suffix);
                    return forced;
                }
            }
        }

        // Ordered by f = g + heuristic. A face can be queued more than once, and the closed set
        // discards the stale copies when they are polled.
        PriorityQueue<SearchNode> open = new PriorityQueue<>(Comparator.comparingDouble(SearchNode::f));
        Map<SurfaceFace, Double> bestCost = new HashMap<>();
        Set<SurfaceFace> closed = new HashSet<>();

        SearchNode first = new SearchNode(start, null, 0.0, heuristic(entity, start, target, clearance, requiredNormal));
        open.add(first);
        bestCost.put(start, 0.0);

        // Two fallbacks are kept: best is the node with the lowest heuristic seen so far, and
        // bestRequiredNormal is the lowest-heuristic node whose normal matches.
        SearchNode best = first;
        SearchNode bestRequiredNormal = normalMatches(start, requiredNormal) ? first : null;
        boolean foundGoal = false;
        int visited = 0;

        // visited also counts stale duplicates that get skipped, so the cap limits polls rather
        // than distinct faces.
        while (!open.isEmpty() && visited++ < MAX_SEARCH_NODES) {
            SearchNode current = open.poll();
            if (!closed.add(current.face)) {
                continue;
            }

            double currentHeuristic = heuristic(entity, current.face, target, clearance, requiredNormal);
            if (currentHeuristic < heuristic(entity, best.face, target, clearance, requiredNormal)) {
                best = current;
            }
            if (normalMatches(current.face, requiredNormal)
                    && (bestRequiredNormal == null
                        || currentHeuristic < heuristic(entity, bestRequiredNormal.face, target, clearance, requiredNormal))) {
                bestRequiredNormal = current;
            }

            // The goal test runs after the fallbacks are updated, so on success best is
            // overwritten with the goal node.
            if (isGoal(entity, current.face, target, clearance, requiredNormal)) {
                best = current;
                foundGoal = true;
                break;
            }

            for (SurfaceFace next : neighbors(entity, current.face, clearance, requiredNormal)) {
                if (closed.contains(next) || outsideSearchRadius(start, next)) {
                    continue;
                }
                double nextCost = current.g + transitionCost(current.face, next, requiredNormal);
                // A neighbour is queued only if this path is strictly cheaper than any recorded
                // for it, which stops equal-cost paths from flooding the queue.
                if (nextCost >= bestCost.getOrDefault(next, Double.MAX_VALUE)) {
                    continue;
                }
                bestCost.put(next, nextCost);
                open.add(new SearchNode(next, current, nextCost, nextCost + heuristic(entity, next, target, clearance, requiredNormal)));
            }
        }

        // Without a reached goal, prefer the closest face that already has the required orientation
        if (!foundGoal && requiredNormal != null && bestRequiredNormal != null) {
            return reconstruct(bestRequiredNormal);
        }

        return reconstruct(best);
    }

    /**
     * Among start's immediate neighbours that already match the required normal, picks the one
     * that minimises step cost plus heuristic, or returns null if none match.
     */
    private SurfaceFace bestGoalNormalNeighbor(CaveStalkerEntity entity, SurfaceFace start, PVec target, double clearance, PVec requiredNormal) {
        SurfaceFace best = null;
        double bestScore = Double.MAX_VALUE;
        for (SurfaceFace next : neighbors(entity, start, clearance, requiredNormal)) {
            if (!normalMatches(next, requiredNormal)) {
                continue;
            }
            double score = transitionCost(start, next, requiredNormal) + heuristic(entity, next, target, clearance, requiredNormal);
            if (score < bestScore) {
                bestScore = score;
                best = next;
            }
        }
        return best;
    }

    public List<SurfaceFace> neighbors(CaveStalkerEntity entity, SurfaceFace face, double clearance) {
        return neighbors(entity, face, clearance, null);
    }

    /**
     * For each tangent direction not on the face's own axis, it tries these candidates: the same
     * face on the adjacent block; one-block steps up or down for floors and ceilings; a two-block
     * bridge over an empty gap; and, when allowed, convex and concave corners. addIfTraversable
     * filters each candidate and drops duplicates.
     */
    private List<SurfaceFace> neighbors(CaveStalkerEntity entity, SurfaceFace face, double clearance, PVec requiredGoalNormal) {
        List<SurfaceFace> result = new ArrayList<>(18);
        boolean allowNormalChanges = allowsNormalChanges(face, requiredGoalNormal);
        for (Direction tangent : Direction.values()) {
            if (tangent.m_122434_() == face.face().m_122434_()) {
                continue;
            }

            SurfaceFace adjacent = new SurfaceFace(face.blockPos().m_121945_(tangent), face.face());
            addIfTraversable(entity, result, face, adjacent, clearance);

            if (face.isFloor()) {
                addIfTraversable(entity, result, face, new SurfaceFace(face.blockPos().m_121945_(tangent).m_7494_(), Direction.UP), clearance);
                addIfTraversable(entity, result, face, new SurfaceFace(face.blockPos().m_121945_(tangent).m_7495_(), Direction.UP), clearance);
            } else if (face.isCeiling()) {
                addIfTraversable(entity, result, face, new SurfaceFace(face.blockPos().m_121945_(tangent).m_7495_(), Direction.DOWN), clearance);
                addIfTraversable(entity, result, face, new SurfaceFace(face.blockPos().m_121945_(tangent).m_7494_(), Direction.DOWN), clearance);
            }

            // Allow bridging a one-block gap onto the same face two blocks away
            BlockPos gapSupport = face.blockPos().m_121945_(tangent);
            // The bridge is tried only when the adjacent face is not exposed and the block beside
            // the support passes the same m_83281_ shape test that isExposed uses for the open
            // cell.
            if (!adjacent.isExposed(entity) && entity.m_9236_().m_8055_(gapSupport).m_60812_(entity.m_9236_(), gapSupport).m_83281_()) {
                SurfaceFace bridge = new SurfaceFace(face.blockPos().m_5484_(tangent, 2), face.face());
                addIfTraversable(entity, result, face, bridge, clearance);
            }

            if (allowNormalChanges) {
                // Convex corner around the same block, and concave corner onto the block beside the air cell
                addIfTraversable(entity, result, face, new SurfaceFace(face.blockPos(), tangent), clearance);
                // Concave example: a floor face on block (0,0,0) with tangent EAST gives air cell
                // (0,1,0), support (1,1,0) and face WEST, which is the wall rising beside that air
                // cell.
                BlockPos concaveSupport = face.airPos().m_121945_(tangent);
                addIfTraversable(entity, result, face, new SurfaceFace(concaveSupport, tangent.m_122424_()), clearance);
            }
        }
        return result;
    }

    /**
     * Floors and ceilings turn corners only while a required normal is set; walls may always turn
     * corners.
     */
    private static boolean allowsNormalChanges(SurfaceFace face, PVec requiredGoalNormal) {
        if (requiredGoalNormal != null && !requiredGoalNormal.isZero()) {
            return true;
        }
        return face.isWall();
    }

    /**
     * Checks a window of at most six faces starting at fromIndex, with negative values treated as
     * 0, so distant parts of a long route are not retested. A null or empty route is invalid,
     * while a fromIndex at or past the end returns true because the loop never runs.
     */
    public boolean routeStillValid(CaveStalkerEntity entity, List<SurfaceFace> route, int fromIndex, double clearance) {
        if (route == null || route.isEmpty()) {
            return false;
        }
        int start = Math.max(0, fromIndex);
        int end = Math.min(route.size(), start + 6);
        for (int i = start; i < end; i++) {
            SurfaceFace face = route.get(i);
            if (!face.isExposed(entity) || !bodyHasClearance(entity, face.bodyPoint(entity, clearance))) {
                return false;
            }
            if (i > start && !transitionHasClearance(entity, route.get(i - 1), face, clearance)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the cheapest test first: exposure, then body clearance at the face, then clearance
     * along the transition samples. The contains check matters because different rules in
     * neighbors can produce the same face.
     */
    private void addIfTraversable(CaveStalkerEntity entity, List<SurfaceFace> result, SurfaceFace from, SurfaceFace candidate, double clearance) {
        if (!candidate.isExposed(entity)) {
            return;
        }
        if (!bodyHasClearance(entity, candidate.bodyPoint(entity, clearance))) {
            return;
        }
        if (!transitionHasClearance(entity, from, candidate, clearance)) {
            return;
        }
        if (!result.contains(candidate)) {
            result.add(candidate);
        }
    }

    private boolean transitionHasClearance(CaveStalkerEntity entity, SurfaceFace from, SurfaceFace to, double clearance) {
        // The transition between the two faces is built around the midpoint of their contact
        // centres.
        PVec reference = from.contactCenter(entity).lerp(to.contactCenter(entity), 0.5);
        SurfaceTransition transition = SurfaceTransition.between(entity, from, to, reference, clearance);
        for (PVec sample : transition.clearanceSamples()) {
            if (!bodyHasClearance(entity, sample)) {
                return false;
            }
        }
        return true;
    }

    // Checks whether the entity's bounding box, moved to the given body point, is free of collisions
    private boolean bodyHasClearance(CaveStalkerEntity entity, PVec bodyPoint) {
        // Moves the entity's current box by the difference between bodyPoint and the coordinates
        // read through m_20185_, m_20186_ and m_20189_. In effect, bodyPoint is tested as if it
        // were the entity's position.
        AABB current = entity.m_20191_();
        double dx = bodyPoint.x - entity.m_20185_();
        double dy = bodyPoint.y - entity.m_20186_();
        double dz = bodyPoint.z - entity.m_20189_();
        return entity.m_9236_().m_45756_(entity, current.m_82386_(dx, dy, dz));
    }

    private static boolean outsideSearchRadius(SurfaceFace start, SurfaceFace face) {
        BlockPos a = start.blockPos();
        BlockPos b = face.blockPos();
        return Math.abs(a.m_123341_() - b.m_123341_()) > MAX_BLOCK_RADIUS
                || Math.abs(a.m_123342_() - b.m_123342_()) > MAX_BLOCK_RADIUS
                || Math.abs(a.m_123343_() - b.m_123343_()) > MAX_BLOCK_RADIUS;
    }

    private static double transitionCost(SurfaceFace from, SurfaceFace to) {
        return transitionCost(from, to, null);
    }

    /**
     * Step costs: a one-block floor or ceiling step is 1.35, the same face one block over is 1.0,
     * a same-face bridge is 2.85, a corner on the same block is 2.1, and other face changes are
     * 2.35. Switching between floor or ceiling and wall adds 8.5 when no normal is required, and
     * requiredNormalPenalty is added in every case. The first two branches are floored at 0.2
     * because that penalty can be negative.
     */
    private static double transitionCost(SurfaceFace from, SurfaceFace to, PVec requiredGoalNormal) {
        int supportDistance = Math.abs(from.blockPos().m_123341_() - to.blockPos().m_123341_())
            + Math.abs(from.blockPos().m_123342_() - to.blockPos().m_123342_())
            + Math.abs(from.blockPos().m_123343_() - to.blockPos().m_123343_());

        if (sameFaceOneBlockHeightChange(from, to)) {
            return Math.max(0.2, 1.35 + requiredNormalPenalty(from, to, requiredGoalNormal));
        }

        if (from.face() == to.face()) {
            double cost = supportDistance > 1 ? 2.85 : 1.0;
            return Math.max(0.2, cost + requiredNormalPenalty(from, to, requiredGoalNormal));
        }

        double cost = from.blockPos().equals(to.blockPos()) ? 2.1 : 2.35;
        // Without a required orientation, discourage switching between horizontal and vertical surfaces
        if (requiredGoalNormal == null
                && from.face() != to.face()
                && ((from.isFloor() && to.isWall())
                || (from.isWall() && to.isFloor())
                || (from.isCeiling() && to.isWall())
                || (from.isWall() && to.isCeiling()))) {
            cost += 8.5;
        }
        cost += requiredNormalPenalty(from, to, requiredGoalNormal);
        return cost;
    }

    /**
     * With required normal UP, moving from a floor (agreement 1) to a wall (agreement 0) costs 18
     * + 8.2 for leaving a matching orientation, plus 7.5 + 6.56 for landing off it, 40.26 in
     * total. Landing on a matching face earns -0.55 instead.
     */
    private static double requiredNormalPenalty(SurfaceFace from, SurfaceFace to, PVec requiredGoalNormal) {
        if (requiredGoalNormal == null) {
            return 0.0;
        }
        double fromAgreement = from.normal().normalize().dot(requiredGoalNormal);
        double agreement = to.normal().normalize().dot(requiredGoalNormal);
        double penalty = 0.0;
        if (fromAgreement >= 0.82 && agreement < 0.82) {
            penalty += 18.0 + Math.max(0.0, 0.82 - agreement) * 10.0;
        }
        if (agreement < 0.82) {
            penalty += 7.5 + Math.max(0.0, 0.82 - agreement) * 8.0;
        } else {
            penalty -= 0.55;
        }
        return penalty;
    }

    /**
     * True only for a floor-to-floor or ceiling-to-ceiling move of exactly one block vertically
     * and one block horizontally.
     */
    private static boolean sameFaceOneBlockHeightChange(SurfaceFace from, SurfaceFace to) {
        if (from.face() != to.face()) {
            return false;
        }
        if (!from.isFloor() && !from.isCeiling()) {
            return false;
        }
        int dx = Math.abs(from.blockPos().m_123341_() - to.blockPos().m_123341_());
        int dy = Math.abs(from.blockPos().m_123342_() - to.blockPos().m_123342_());
        int dz = Math.abs(from.blockPos().m_123343_() - to.blockPos().m_123343_());
        return dy == 1 && dx + dz == 1;
    }

    private static boolean isGoal(CaveStalkerEntity entity, SurfaceFace face, PVec target, double clearance) {
        return isGoal(entity, face, target, clearance, null);
    }

    /**
     * Requires a matching normal and a body point within GOAL_DISTANCE. With a required normal
     * set, those two tests are enough; without one, the target must also lie no more than 0.18
     * behind the face plane.
     */
    private static boolean isGoal(CaveStalkerEntity entity, SurfaceFace face, PVec target, double clearance, PVec requiredGoalNormal) {
        if (!normalMatches(face, requiredGoalNormal)) {
            return false;
        }
        PVec bodyPoint = face.bodyPoint(entity, clearance);
        if (surfaceDistanceToTarget(bodyPoint, target, face, requiredGoalNormal) > GOAL_DISTANCE) {
            return false;
        }
        if (requiredGoalNormal != null && normalMatches(face, requiredGoalNormal)) {
            return true;
        }
        return face.targetSide(entity, target) >= -0.18;
    }

    private static double heuristic(CaveStalkerEntity entity, SurfaceFace face, PVec target, double clearance) {
        return heuristic(entity, face, target, clearance, null);
    }

    /**
     * Distance to the target, plus 12 + 7*depth when the target lies more than 0.10 behind the
     * face (waived on a face matching the required normal), plus up to 18 for normal mismatch. For
     * example, a target 1.0 behind a floor with no required normal adds 19.
     */
    private static double heuristic(CaveStalkerEntity entity, SurfaceFace face, PVec target, double clearance, PVec requiredGoalNormal) {
        PVec bodyPoint = face.bodyPoint(entity, clearance);
        double distance = surfaceDistanceToTarget(bodyPoint, target, face, requiredGoalNormal);
        double side = face.targetSide(entity, target);
        boolean matchedRequiredPlane = requiredGoalNormal != null && normalMatches(face, requiredGoalNormal);
        double behindPenalty = matchedRequiredPlane || side >= -0.10 ? 0.0 : 12.0 + (-side * 7.0);
        double normalPenalty = requiredGoalNormal == null ? 0.0 : Math.max(0.0, 1.0 - face.normal().normalize().dot(requiredGoalNormal)) * 9.0;
        return distance + behindPenalty + normalPenalty;
    }

    // On a face matching the required normal, only the in-plane distance to the target counts
    private static double surfaceDistanceToTarget(PVec bodyPoint, PVec target, SurfaceFace face, PVec requiredGoalNormal) {
        PVec delta = target.copy().subtract(bodyPoint);
        if (requiredGoalNormal != null && normalMatches(face, requiredGoalNormal)) {
            PVec normal = requiredGoalNormal.copy().normalize();
            // Removes the component along the normal; for example, with required UP, a target 3
            // above and 4 across counts as 4.
            delta.subtract(normal.multiply(delta.dot(normal)));
        }
        return delta.length();
    }

    private static boolean normalMatches(SurfaceFace face, PVec requiredGoalNormal) {
        // A null required normal matches every face; otherwise the cosine must reach 0.82, which
        // is roughly within 35 degrees.
        return requiredGoalNormal == null || face.normal().normalize().dot(requiredGoalNormal) >= 0.82;
    }

    /**
     * A forced takeoff applies only when a normal is required and the start face does not already
     * match it.
     */
    private static boolean shouldForceGoalNormalTakeoff(SurfaceFace start, PVec requiredNormal) {
        if (requiredNormal == null) {
            return false;
        }
        if (normalMatches(start, requiredNormal)) {
            return false;
        }
        return requiredNormal.lengthSqr() > 0.0;
    }

    /**
     * Follows parent links from end back to the start node, then reverses them so the route runs
     * start-first.
     */
    private static List<SurfaceFace> reconstruct(SearchNode end) {
        List<SurfaceFace> route = new ArrayList<>();
        for (SearchNode node = end; node != null; node = node.parent) {
            route.add(node.face);
        }
        Collections.reverse(route);
        return route;
    }

    /**
     * g is the accumulated transition cost from start, and f is g plus the heuristic, used only to
     * order the open queue.
     */
    private record SearchNode(SurfaceFace face, SearchNode parent, double g, double f) {
    }
}

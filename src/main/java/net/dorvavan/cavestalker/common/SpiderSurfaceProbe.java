/*
 * Finds upward-facing block tops where a spider leg's foot can land, and rechecks whether stored
 * footholds still hold. findFlatAnchor casts vertical rays at seven fixed offsets around an ideal
 * foot point plus a 3x3 grid. It keeps only hits that pass the side, reach, step-length and
 * spacing tests, then returns the lowest-scoring one. Every raycast and rejection adds to instance
 * counters, which keep growing across calls until resetCounters zeroes them; lastProbeSummary
 * formats them.
 */
package net.dorvavan.cavestalker.common;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpiderSurfaceProbe {
    /**
     * Used to lift a found foot point slightly off the surface.
     */
    private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Counts every ray cast through clip, including those from the two validity checks.
     */
    private int lastRaycasts;
    /**
     * Counts candidates that fail any test; the four reject counters below can add up to more,
     * since one candidate may fail several tests.
     */
    private int lastRejected;
    private int lastCandidates;
    private int lastAccepted;
    private int rejectSide;
    private int rejectReach;
    private int rejectStep;
    private int rejectSpacing;

    public void resetCounters() {
        lastRaycasts = 0;
        lastRejected = 0;
        lastCandidates = 0;
        lastAccepted = 0;
        rejectSide = 0;
        rejectReach = 0;
        rejectStep = 0;
        rejectSpacing = 0;
    }

    public int lastRaycasts() {
        return lastRaycasts;
    }

    public int lastRejected() {
        return lastRejected;
    }

    public String lastProbeSummary() {
        return "rays=" + lastRaycasts
            + ", candidates=" + lastCandidates
            + ", accepted=" + lastAccepted
            + ", rejected=" + lastRejected
            + "[side=" + rejectSide + ", reach=" + rejectReach + ", step=" + rejectStep + ", spacing=" + rejectSpacing + "]";
    }

    /**
     * Returns SpiderFootAnchor.INVALID when no ray hits an upward face or no hit passes
     * validation.
     */
    public SpiderFootAnchor findFlatAnchor(
        CaveStalkerEntity spider,
        SpiderCrawlFrame frame,
        SpiderLeg leg,
        Vec3 idealWorld,
        List<SpiderLeg> allLegs,
        boolean allowLongStep
    ) {
        // The hip is converted to world space once, because every candidate is measured against
        // it.
        Vec3 hipWorld = frame.localToWorld(leg.hipLocal);
        List<Candidate> candidates = new ArrayList<>();
        // Seven rays: the ideal point, 0.28 forward and back, 0.28 toward the leg's side, 0.18
        // away from it, and two diagonals 0.26 forward or back and 0.26 sideways.
        addTopRay(spider, candidates, idealWorld);
        addTopRay(spider, candidates, idealWorld.m_82549_(frame.forward.m_82490_(0.28)));
        addTopRay(spider, candidates, idealWorld.m_82546_(frame.forward.m_82490_(0.28)));
        addTopRay(spider, candidates, idealWorld.m_82549_(frame.right.m_82490_(leg.side * 0.28)));
        addTopRay(spider, candidates, idealWorld.m_82546_(frame.right.m_82490_(leg.side * 0.18)));
        addTopRay(spider, candidates, idealWorld.m_82549_(frame.forward.m_82490_(0.26)).m_82549_(frame.right.m_82490_(leg.side * 0.26)));
        addTopRay(spider, candidates, idealWorld.m_82546_(frame.forward.m_82490_(0.26)).m_82549_(frame.right.m_82490_(leg.side * 0.26)));
        addGridRays(spider, candidates, idealWorld);
        // Counts only rays that produced a candidate, at most 16 per call (7 fixed plus 9 grid).
        lastCandidates += candidates.size();

        SpiderFootAnchor best = SpiderFootAnchor.INVALID;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Candidate candidate : candidates) {
            if (!validCandidate(frame, hipWorld, leg, candidate.anchor, allLegs, allowLongStep)) {
                continue;
            }

            lastAccepted++;
            double score = score(frame, leg, idealWorld, candidate.anchor, allLegs);
            // A strict comparison means that on a tie the earlier candidate in ray order wins.
            if (score < bestScore) {
                bestScore = score;
                best = candidate.anchor;
            }
        }
        return best;
    }

    /**
     * Only UP-face anchors can pass; the block must still have a collision shape, and a short ray
     * from 0.18 above to 0.18 below the foot must hit an upward face.
     */
    public boolean isAnchorStillValid(CaveStalkerEntity spider, SpiderFootAnchor anchor) {
        if (!anchor.valid || anchor.face != Direction.UP) {
            return false;
        }

        Level level = spider.m_9236_();
        BlockState state = level.m_8055_(anchor.blockPos);
        if (state.m_60795_() || state.m_60812_(level, anchor.blockPos).m_83281_()) {
            return false;
        }

        BlockHitResult hit = clip(
            spider,
            anchor.worldPosition.m_82520_(0.0, 0.18, 0.0),
            anchor.worldPosition.m_82520_(0.0, -0.18, 0.0)
        );
        if (hit == null || hit.m_82434_() != Direction.UP) {
            return false;
        }
        // The tick is stamped once the ray hits an upward face, before the block position is
        // compared, so it also updates when the hit lands on a different block.
        anchor.lastVerifiedTick = spider.f_19797_;
        return hit.m_82425_().equals(anchor.blockPos);
    }

    /**
     * Unlike isAnchorStillValid, this accepts an upward face on any block under the foot.
     */
    public boolean isSurfaceStillValid(CaveStalkerEntity spider, SurfaceHit hit) {
        if (!hit.grounded() || hit.face() != Direction.UP) {
            return false;
        }

        BlockHitResult check = clip(
            spider,
            hit.worldFoot().m_82520_(0.0, 0.18, 0.0),
            hit.worldFoot().m_82520_(0.0, -0.18, 0.0)
        );
        return check != null && check.m_82434_() == Direction.UP;
    }

    public SurfaceHit probeBodySurface(CaveStalkerEntity spider, SpiderCrawlFrame frame) {
        return null;
    }

    private void addTopRay(CaveStalkerEntity spider, List<Candidate> candidates, Vec3 world) {
        // The ray runs from 1.35 above to 1.85 below the point, so ledges somewhat higher or lower
        // than the ideal height can still be found.
        BlockHitResult hit = clip(
            spider,
            world.m_82520_(0.0, 1.35, 0.0),
            world.m_82520_(0.0, -1.85, 0.0)
        );
        if (hit == null || hit.m_82434_() != Direction.UP) {
            return;
        }

        // The 0.025 lift puts the stored foot just above the hit surface rather than exactly on
        // it.
        Vec3 foot = hit.m_82450_().m_82549_(WORLD_UP.m_82490_(0.025));
        candidates.add(new Candidate(SpiderFootAnchor.top(hit.m_82425_(), foot, spider.f_19797_)));
    }

    // Casts a 3x3 grid of rays around the ideal point, reaching just past the neighbouring block edges.
    private void addGridRays(CaveStalkerEntity spider, List<Candidate> candidates, Vec3 idealWorld) {
        final double margin = 0.125;
        // Example: x = 4.3 gives 3.875, 4.3 and 5.125; on a whole number such as 4.0 floor and
        // ceil match, giving 3.875, 4.0 and 4.125.
        double[] xs = {
            Math.floor(idealWorld.f_82479_) - margin,
            idealWorld.f_82479_,
            Math.ceil(idealWorld.f_82479_) + margin
        };
        double[] zs = {
            Math.floor(idealWorld.f_82481_) - margin,
            idealWorld.f_82481_,
            Math.ceil(idealWorld.f_82481_) + margin
        };

        for (double x : xs) {
            for (double z : zs) {
                // Grid rays keep the ideal point's height, so they share the same vertical window
                // as the fixed rays.
                addTopRay(spider, candidates, new Vec3(x, idealWorld.f_82480_, z));
            }
        }
    }

    // Only block hits on non-air blocks with a collision shape count.
    private BlockHitResult clip(CaveStalkerEntity spider, Vec3 start, Vec3 end) {
        lastRaycasts++;
        Level level = spider.m_9236_();
        // Rays test collision shapes, ignore fluids, and pass the spider as the context entity.
        BlockHitResult hit = level.m_45547_(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            spider
        ));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }

        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        // The hit block's state is read again, and air or an empty collision shape is rejected.
        if (state.m_60795_() || state.m_60812_(level, pos).m_83281_()) {
            return null;
        }
        return hit;
    }

    private boolean validCandidate(
        SpiderCrawlFrame frame,
        Vec3 hipWorld,
        SpiderLeg leg,
        SpiderFootAnchor anchor,
        List<SpiderLeg> allLegs,
        boolean allowLongStep
    ) {
        // Foot and hip are compared in body-local space, so horizontal and vertical reach follow
        // the body's orientation, not world axes.
        Vec3 footLocal = frame.worldToLocal(anchor.worldPosition);
        Vec3 hipLocal = frame.worldToLocal(hipWorld);
        Vec3 fromHip = footLocal.m_82546_(hipLocal);
        double reach = anchor.worldPosition.m_82554_(hipWorld);
        double horizontal = Math.sqrt(fromHip.f_82479_ * fromHip.f_82479_ + fromHip.f_82481_ * fromHip.f_82481_);
        double vertical = Math.abs(fromHip.f_82480_);
        // The foot must lie more than 0.10 out on the leg's own side; for side = -1 and local x =
        // -0.5 the product is 0.5, which passes.
        boolean sameSide = footLocal.f_82479_ * leg.side > 0.10;
        // Straight-line reach must fall between MIN_LEG_REACH and about 2.07, with body-local
        // vertical offset at most about 1.6.
        boolean reachable = reach >= StalkerTuning.MIN_LEG_REACH
            && reach <= 2.0679999999999996
            && horizontal <= StalkerTuning.MAX_HORIZONTAL_REACH
            && vertical <= 1.5959999999999999;
        // The step limit applies only when long steps are off and the leg is initialised with a
        // valid previous target.
        boolean stepLengthOk = allowLongStep || !leg.initialized || !leg.lastTargetValid
            || leg.footWorld.m_82554_(anchor.worldPosition) <= StalkerTuning.MAX_STEP_DISTANCE;
        boolean spacingOk = true;
        for (SpiderLeg other : allLegs) {
            if (other == leg || !other.hasValidAnchor()) {
                continue;
            }

            // Any other planted foot closer than 0.24 rejects the candidate outright.
            if (other.anchor.worldPosition.m_82554_(anchor.worldPosition) < 0.24) {
                spacingOk = false;
                break;
            }
        }

        // All four tests are computed before counting, so each failed test adds to its own reject
        // counter.
        boolean ok = sameSide && reachable && stepLengthOk && spacingOk;
        if (!ok) {
            lastRejected++;
            if (!sameSide) {
                rejectSide++;
            }
            if (!reachable) {
                rejectReach++;
            }
            if (!stepLengthOk) {
                rejectStep++;
            }
            if (!spacingOk) {
                rejectSpacing++;
            }
        }
        return ok;
    }

    /**
     * Lower is better: squared distance to the ideal point, plus height and rest-pose penalties,
     * continuity with the current anchor, and crowding.
     */
    private double score(SpiderCrawlFrame frame, SpiderLeg leg, Vec3 idealWorld, SpiderFootAnchor anchor, List<SpiderLeg> allLegs) {
        Vec3 local = frame.worldToLocal(anchor.worldPosition);
        double score = anchor.worldPosition.m_82557_(idealWorld);
        score += Math.abs(anchor.worldPosition.f_82480_ - idealWorld.f_82480_) * 0.30;
        score += Math.abs(local.f_82479_ - leg.restLocal.f_82479_) * 0.08;
        score += Math.abs(local.f_82481_ - leg.restLocal.f_82481_) * 0.05;

        // Example: a candidate 0.5 from the current anchor on the same block adds (0.5 - 0.18) *
        // 0.45 = 0.144, then subtracts 0.45, so it scores 0.306 better.
        if (leg.anchor.valid) {
            double continuity = leg.anchor.worldPosition.m_82554_(anchor.worldPosition);
            score += Math.max(0.0, continuity - 0.18) * 0.45;
            if (leg.anchor.blockPos.equals(anchor.blockPos)) {
                score -= 0.45;
            }
        }

        for (SpiderLeg other : allLegs) {
            if (other == leg || !other.hasValidAnchor()) {
                continue;
            }

            double distance = other.anchor.worldPosition.m_82554_(anchor.worldPosition);
            // Candidates closer than 0.24 were already rejected, so this penalty covers 0.24 to
            // 0.42; at 0.30 it adds 0.12 * 1.75 = 0.21.
            if (distance < 0.42) {
                score += (0.42 - distance) * 1.75;
            }
        }
        return score;
    }

    private record Candidate(SpiderFootAnchor anchor) {
    }
}

/*
 * Runs block raycasts against the entity's level and turns usable hits into GroundHit or
 * CollisionResult values. A null result means there was no usable hit. Every query goes through
 * clip, which ignores fluids and drops hits on blocks that fail its state and shape checks. Static
 * counters tally raycastGround calls until resetCounters clears them; resolveCollision calls are
 * not counted.
 */
package net.dorvavan.cavestalker.common.procedural;

import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ForgeWorldProbe {

    /**
     * Since the last reset, raycasts equals hits plus misses, because each raycastGround call adds
     * to exactly one of the other two.
     */
    private static int raycasts;
    private static int hits;
    private static int misses;

    private ForgeWorldProbe() {
    }

    public static void resetCounters() {
        raycasts = 0;
        hits = 0;
        misses = 0;
    }

    public static int raycasts() {
        return raycasts;
    }

    public static int hits() {
        return hits;
    }

    public static int misses() {
        return misses;
    }

    public static GroundHit raycastGround(CaveStalkerEntity entity, PVec position, PVec direction, double maxDistance) {
        raycasts++;
        PVec ray = direction.copy();
        // A zero direction cannot be normalized, so it counts as a miss without tracing.
        if (ray.isZero()) {
            misses++;
            return null;
        }
        PVec end = position.copy().add(ray.normalize().multiply(maxDistance));
        BlockHitResult hit = clip(entity, position, end);
        if (hit == null) {
            misses++;
            return null;
        }
        hits++;
        return new GroundHit(PVec.from(hit.m_82450_()), hit.m_82425_(), hit.m_82434_());
    }

    public static boolean isOnGround(CaveStalkerEntity entity, PVec position, PVec downVector) {
        // With a reach of only 0.001, the check succeeds only when ground touches the position
        // along downVector.
        return raycastGround(entity, position, downVector, 0.001D) != null;
    }

    public static CollisionResult resolveCollision(CaveStalkerEntity entity, PVec position, PVec direction) {
        // The trace runs from one direction-length before position up to position. For example,
        // position (0,5,0) with direction (0,-1,0) traces from (0,6,0) to (0,5,0).
        PVec start = position.copy().subtract(direction);
        PVec end = start.copy().add(direction);
        BlockHitResult hit = clip(entity, start, end);
        if (hit == null) {
            return null;
        }
        PVec hitPosition = PVec.from(hit.m_82450_());
        // offset is the move from position to the hit point; a hit at (0,5.5,0) in that example
        // gives (0,0.5,0).
        return new CollisionResult(hitPosition, hitPosition.copy().subtract(position));
    }

    private static BlockHitResult clip(CaveStalkerEntity entity, PVec start, PVec end) {
        Level level = entity.m_9236_();
        BlockHitResult hit = level.m_45547_(new ClipContext(start.toVec3(), end.toVec3(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        // Only count hits on blocks that are solid and have a collision shape
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_60812_(level, pos).m_83281_()) {
            return null;
        }
        return hit;
    }
}

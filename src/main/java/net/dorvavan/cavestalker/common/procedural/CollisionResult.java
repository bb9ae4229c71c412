/*
 * Pairs a collision point with the offset from the probed position to that point, as built by
 * resolveCollision.
 */
package net.dorvavan.cavestalker.common.procedural;

public final class CollisionResult {

    public final PVec position;
    public final PVec offset;

    public CollisionResult(PVec position, PVec offset) {
        this.position = position;
        this.offset = offset;
    }
}

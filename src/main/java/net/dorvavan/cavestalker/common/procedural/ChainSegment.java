/*
 * Holds one link of a chain: its position, a length that can be reassigned, and a starting
 * direction. copy rebuilds the segment from copies of both vectors.
 */
package net.dorvavan.cavestalker.common.procedural;

public final class ChainSegment {

    public final PVec position;
    public double length;
    public final PVec initDirection;

    public ChainSegment(PVec position, double length, PVec initDirection) {
        this.position = position;
        this.length = length;
        this.initDirection = initDirection;
    }

    public ChainSegment copy() {
        return new ChainSegment(position.copy(), length, initDirection.copy());
    }
}

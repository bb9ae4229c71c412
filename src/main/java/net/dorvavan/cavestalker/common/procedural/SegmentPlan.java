/*
 * Holds one segment's mutable length and its initial direction. The copy method calls PVec.copy on
 * the direction instead of sharing the reference.
 */
package net.dorvavan.cavestalker.common.procedural;

public final class SegmentPlan {
    public double length;
    public final PVec initDirection;

    public SegmentPlan(double length, PVec initDirection) {
        this.length = length;
        this.initDirection = initDirection;
    }

    public SegmentPlan copy() {
        return new SegmentPlan(length, initDirection.copy());
    }
}

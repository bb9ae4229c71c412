/*
 * Tests whether a point lies within a cylinder around center whose axis is up. The distance along
 * up and the distance off it are checked separately against size.
 */
package net.dorvavan.cavestalker.common.procedural;

public final class SplitDistanceZone {
    public final PVec center;
    public final SplitDistance size;
    public final PVec up;

    public SplitDistanceZone(PVec center, SplitDistance size) {
        this(center, size, new PVec(0.0D, 1.0D, 0.0D));
    }

    public SplitDistanceZone(PVec center, SplitDistance size, PVec up) {
        this.center = center;
        this.size = size;
        // A null or zero up falls back to +Y. Otherwise the copy is normalized, so the dot product
        // gives a true length along the axis.
        this.up = up == null || up.isZero() ? new PVec(0.0D, 1.0D, 0.0D) : up.copy().normalize();
    }

    public boolean contains(PVec point) {
        PVec delta = point.copy().subtract(center);
        double along = delta.dot(up);
        double vertical = Math.abs(along);
        // Taking away delta's component along up leaves the perpendicular part. With up (0,1,0)
        // and delta (3,2,4), along is 2 and horizontal is 5.
        double horizontal = delta.subtract(up.copy().multiply(along)).length();
        return horizontal <= size.horizontal && vertical <= size.vertical;
    }
}

/*
 * Groups a surface normal and its origin with a contact polygon and a centre of mass; the fields
 * keep the passed objects rather than copies.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.List;

public final class NormalInfo {
    public final PVec normal;
    public final PVec origin;
    public final List<PVec> contactPolygon;
    public final PVec centreOfMass;

    public NormalInfo(PVec normal, PVec origin, List<PVec> contactPolygon, PVec centreOfMass) {
        this.normal = normal;
        this.origin = origin;
        this.contactPolygon = contactPolygon;
        this.centreOfMass = centreOfMass;
    }
}

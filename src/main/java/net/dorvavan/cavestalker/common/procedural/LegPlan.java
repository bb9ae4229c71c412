/*
 * Describes one leg as an attachment point, a rest position and a list of per-segment plans.
 * mirrored builds the opposite-side leg by negating x in both points, leaving y and z as they are,
 * and copying each segment plan into a new list.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.ArrayList;
import java.util.List;

public final class LegPlan {
    public final PVec attachmentPosition;
    public final PVec restPosition;
    public final List<SegmentPlan> segments;

    public LegPlan(PVec attachmentPosition, PVec restPosition, List<SegmentPlan> segments) {
        this.attachmentPosition = attachmentPosition;
        this.restPosition = restPosition;
        this.segments = segments;
    }

    public LegPlan mirrored() {
        List<SegmentPlan> mirroredSegments = new ArrayList<>(segments.size());
        for (SegmentPlan segment : segments) mirroredSegments.add(segment.copy());
        return new LegPlan(
                new PVec(-attachmentPosition.x, attachmentPosition.y, attachmentPosition.z),
                new PVec(-restPosition.x, restPosition.y, restPosition.z),
                mirroredSegments);
    }
}

/*
 * Records where a ground raycast struck: the hit point, the struck block and the face that was
 * hit. normal turns the face into a direction vector.
 */
package net.dorvavan.cavestalker.common.procedural;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class GroundHit {

    public final PVec position;
    public final BlockPos blockPos;
    public final Direction face;

    public GroundHit(PVec position, BlockPos blockPos, Direction face) {
        this.position = position;
        this.blockPos = blockPos;
        this.face = face;
    }

    public PVec normal() {
        // A missing face falls back to straight up.
        if (face == null) {
            return new PVec(0.0, 1.0, 0.0);
        }
        return new PVec(face.m_122429_(), face.m_122430_(), face.m_122431_());
    }
}

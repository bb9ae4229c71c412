/*
 * Holds one leg's placement: a position, whether it is grounded, an id, and an optional surface
 * normal, block position and face. The constructors copy the vectors so the caller's objects can
 * keep changing, and sameSurface compares two targets using the most detailed data both of them
 * have.
 */
package net.dorvavan.cavestalker.common.procedural;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class ProceduralLegTarget {
    public final PVec position;
    public final boolean grounded;
    public final int id;
    public final PVec normal;
    public final BlockPos blockPos;
    public final Direction face;

    public ProceduralLegTarget(PVec position, boolean grounded, int id) {
        this(position, grounded, id, null, null, null);
    }

    public ProceduralLegTarget(PVec position, boolean grounded, int id, PVec normal) {
        this(position, grounded, id, normal, null, null);
    }

    public ProceduralLegTarget(PVec position, boolean grounded, int id, PVec normal, BlockPos blockPos, Direction face) {
        this.position = position.copy();
        this.grounded = grounded;
        this.id = id;
        // The normal is copied before normalizing so the caller's vector stays untouched; a
        // near-zero normal stays near zero.
        this.normal = normal == null ? null : normal.copy().normalize();
        this.blockPos = blockPos == null ? null : blockPos.m_7949_();
        this.face = face;
    }

    public ProceduralLegTarget copy() {
        return new ProceduralLegTarget(position, grounded, id, normal, blockPos, face);
    }

    /**
     * The distance limit is 0.2 units: two targets without block data or normals that are 0.15
     * apart give 0.0225 < 0.04, so they match.
     */
    public boolean sameSurface(ProceduralLegTarget other) {
        if (other == null) {
            return false;
        }

        if (blockPos != null && other.blockPos != null && face != null && other.face != null) {
            return blockPos.equals(other.blockPos) && face == other.face;
        }

        if (normal != null && other.normal != null) {
            return position.distanceSqr(other.position) < 0.04D && normal.dot(other.normal) > 0.96D;
        }

        return position.distanceSqr(other.position) < 0.04D;
    }
}

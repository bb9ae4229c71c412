/*
 * Records one foot contact: the block and face touched, the contact point and surface normal in
 * world space, and the ticks when the contact was made and last checked. INVALID is a shared
 * marker with valid false and zero values. top builds a valid anchor on an upward face.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class SpiderFootAnchor {
    public static final SpiderFootAnchor INVALID = new SpiderFootAnchor(
            false,
            BlockPos.f_121853_,
            Direction.UP,
            Vec3.f_82478_,
            new Vec3(0.0D, 1.0D, 0.0D),
            0L,
            0L
    );

    public final boolean valid;
    public final BlockPos blockPos;
    public final Direction face;
    public final Vec3 worldPosition;
    public final Vec3 worldNormal;
    public final long createdTick;
    /**
     * This is the only non-final field, so a holder can refresh the check tick without building a
     * new anchor.
     */
    public long lastVerifiedTick;

    public SpiderFootAnchor(boolean valid,
                            BlockPos blockPos,
                            Direction face,
                            Vec3 worldPosition,
                            Vec3 worldNormal,
                            long createdTick,
                            long lastVerifiedTick) {
        this.valid = valid;
        this.blockPos = blockPos.m_7949_();
        this.face = face;
        this.worldPosition = worldPosition;
        this.worldNormal = worldNormal;
        this.createdTick = createdTick;
        this.lastVerifiedTick = lastVerifiedTick;
    }

    /**
     * Both tick fields start at the given tick, and the normal is always +Y whatever pos and
     * position are.
     */
    public static SpiderFootAnchor top(BlockPos pos, Vec3 position, long tick) {
        return new SpiderFootAnchor(
                true,
                pos,
                Direction.UP,
                position,
                new Vec3(0.0D, 1.0D, 0.0D),
                tick,
                tick
        );
    }
}

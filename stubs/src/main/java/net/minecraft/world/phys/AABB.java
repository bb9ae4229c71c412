// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.AABB: immutable axis-aligned box; only the members cavestalker and the stand-in call.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    /** Box between two corners, sorted into min/max. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** Unit cube of a block cell. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** inflate per axis (grows both sides). */
    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(this.f_82288_ - dx, this.f_82289_ - dy, this.f_82290_ - dz, this.f_82291_ + dx, this.f_82292_ + dy, this.f_82293_ + dz);
    }

    /** intersects: strict overlap on all three axes (touching faces do not count). */
    public boolean m_82381_(AABB o) {
        return this.intersects(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_);
    }

    /** Stand-in plumbing: strict overlap with the box [minX..maxX] x [minY..maxY] x [minZ..maxZ]. */
    public boolean intersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return this.f_82288_ < maxX && this.f_82291_ > minX && this.f_82289_ < maxY && this.f_82292_ > minY
                && this.f_82290_ < maxZ && this.f_82293_ > minZ;
    }

    /** move by (dx, dy, dz). */
    public AABB m_82386_(double dx, double dy, double dz) {
        return new AABB(this.f_82288_ + dx, this.f_82289_ + dy, this.f_82290_ + dz, this.f_82291_ + dx, this.f_82292_ + dy, this.f_82293_ + dz);
    }

    /** inflate all sides. */
    public AABB m_82400_(double d) {
        return this.m_82377_(d, d, d);
    }

    /** Stand-in plumbing: grows the box towards (dx, dy, dz) only (swept box of a move). */
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(this.f_82288_ + Math.min(0.0D, dx), this.f_82289_ + Math.min(0.0D, dy), this.f_82290_ + Math.min(0.0D, dz),
                this.f_82291_ + Math.max(0.0D, dx), this.f_82292_ + Math.max(0.0D, dy), this.f_82293_ + Math.max(0.0D, dz));
    }

    /** Stand-in plumbing: point inside (min inclusive, max exclusive). */
    public boolean contains(double x, double y, double z) {
        return x >= this.f_82288_ && x < this.f_82291_ && y >= this.f_82289_ && y < this.f_82292_ && z >= this.f_82290_ && z < this.f_82293_;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AABB b)) return false;
        return Double.compare(b.f_82288_, this.f_82288_) == 0 && Double.compare(b.f_82289_, this.f_82289_) == 0
                && Double.compare(b.f_82290_, this.f_82290_) == 0 && Double.compare(b.f_82291_, this.f_82291_) == 0
                && Double.compare(b.f_82292_, this.f_82292_) == 0 && Double.compare(b.f_82293_, this.f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[]{this.f_82288_, this.f_82289_, this.f_82290_, this.f_82291_, this.f_82292_, this.f_82293_});
    }

    @Override
    public String toString() {
        return "AABB[" + this.f_82288_ + ", " + this.f_82289_ + ", " + this.f_82290_ + "] -> [" + this.f_82291_ + ", " + this.f_82292_ + ", " + this.f_82293_ + "]";
    }
}

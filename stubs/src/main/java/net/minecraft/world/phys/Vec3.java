// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.Vec3: immutable double vector; only the members cavestalker and the stand-in call.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.util.Mth;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    /** directionFromRotation(xRot, yRot) in degrees, with the Mth sine table (float maths). */
    public static Vec3 m_82498_(float xRot, float yRot) {
        float yawCos = Mth.cos(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float yawSin = Mth.m_14031_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float pitchCos = -Mth.cos(-xRot * ((float) Math.PI / 180F));
        float pitchSin = Mth.m_14031_(-xRot * ((float) Math.PI / 180F));
        return new Vec3(yawSin * pitchCos, pitchSin, yawCos * pitchCos);
    }

    public Vec3 m_82490_(double k) {
        return new Vec3(this.f_82479_ * k, this.f_82480_ * k, this.f_82481_ * k);
    }

    public Vec3 m_82520_(double dx, double dy, double dz) {
        return new Vec3(this.f_82479_ + dx, this.f_82480_ + dy, this.f_82481_ + dz);
    }

    public double m_82526_(Vec3 o) {
        return this.f_82479_ * o.f_82479_ + this.f_82480_ * o.f_82480_ + this.f_82481_ * o.f_82481_;
    }

    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(this.f_82480_ * o.f_82481_ - this.f_82481_ * o.f_82480_,
                this.f_82481_ * o.f_82479_ - this.f_82479_ * o.f_82481_,
                this.f_82479_ * o.f_82480_ - this.f_82480_ * o.f_82479_);
    }

    /** normalize; ZERO when the length is below 1e-4. */
    public Vec3 m_82541_() {
        double len = Math.sqrt(this.f_82479_ * this.f_82479_ + this.f_82480_ * this.f_82480_ + this.f_82481_ * this.f_82481_);
        return len < 1.0E-4D ? f_82478_ : new Vec3(this.f_82479_ / len, this.f_82480_ / len, this.f_82481_ / len);
    }

    public Vec3 m_82542_(double kx, double ky, double kz) {
        return new Vec3(this.f_82479_ * kx, this.f_82480_ * ky, this.f_82481_ * kz);
    }

    public Vec3 m_82546_(Vec3 o) {
        return this.m_82520_(-o.f_82479_, -o.f_82480_, -o.f_82481_);
    }

    public Vec3 m_82549_(Vec3 o) {
        return this.m_82520_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    public double m_82553_() {
        return Math.sqrt(this.m_82556_());
    }

    public double m_82554_(Vec3 o) {
        return Math.sqrt(this.m_82557_(o));
    }

    public double m_82556_() {
        return this.f_82479_ * this.f_82479_ + this.f_82480_ * this.f_82480_ + this.f_82481_ * this.f_82481_;
    }

    public double m_82557_(Vec3 o) {
        double dx = o.f_82479_ - this.f_82479_;
        double dy = o.f_82480_ - this.f_82480_;
        double dz = o.f_82481_ - this.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_165924_() {
        return Math.sqrt(this.m_165925_());
    }

    public double m_165925_() {
        return this.f_82479_ * this.f_82479_ + this.f_82481_ * this.f_82481_;
    }

    @Override
    public double x() {
        return this.f_82479_;
    }

    @Override
    public double y() {
        return this.f_82480_;
    }

    @Override
    public double z() {
        return this.f_82481_;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.f_82479_, this.f_82479_) == 0 && Double.compare(v.f_82480_, this.f_82480_) == 0
                && Double.compare(v.f_82481_, this.f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(this.f_82479_);
        int r = (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(this.f_82480_);
        r = 31 * r + (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(this.f_82481_);
        return 31 * r + (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() {
        return "(" + this.f_82479_ + ", " + this.f_82480_ + ", " + this.f_82481_ + ")";
    }
}

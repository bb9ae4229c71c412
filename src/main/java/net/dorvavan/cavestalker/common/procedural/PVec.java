/*
 * Mutable double-precision 3D vector for the procedural animation code, with conversions to and
 * from the game's Vec3 and JOML's Vector3f. Most operations change this instance in place and
 * return it so calls can be chained, while copy, cross, toVec3 and toVector3f build new objects.
 * Callers that must keep an input intact take a copy first, as moveTowards does internally.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PVec {
    public double x;
    public double y;
    public double z;

    public PVec() {
        this(0.0D, 0.0D, 0.0D);
    }

    public PVec(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static PVec from(Vec3 value) {
        return new PVec(value.f_82479_, value.f_82480_, value.f_82481_);
    }

    /**
     * Sums into a fresh vector and scales by 1/count, so an empty list yields the origin instead
     * of dividing by zero; for example (0,0,0) and (2,4,6) give (1,2,3).
     */
    public static PVec average(List<PVec> values) {
        PVec out = new PVec();
        if (values.isEmpty()) {
            return out;
        }

        for (PVec value : values) {
            out.add(value);
        }

        return out.multiply(1.0D / values.size());
    }

    public PVec copy() {
        return new PVec(x, y, z);
    }

    public PVec set(PVec value) {
        x = value.x;
        y = value.y;
        z = value.z;
        return this;
    }

    public PVec set(Vec3 value) {
        x = value.f_82479_;
        y = value.f_82480_;
        z = value.f_82481_;
        return this;
    }

    public PVec setY(double targetY) {
        y = targetY;
        return this;
    }

    public PVec add(PVec value) {
        x += value.x;
        y += value.y;
        z += value.z;
        return this;
    }

    public PVec add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public PVec subtract(PVec value) {
        x -= value.x;
        y -= value.y;
        z -= value.z;
        return this;
    }

    public PVec multiply(double scale) {
        x *= scale;
        y *= scale;
        z *= scale;
        return this;
    }

    public PVec multiply(double sx, double sy, double sz) {
        x *= sx;
        y *= sy;
        z *= sz;
        return this;
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double horizontalLength() {
        return Math.sqrt(x * x + z * z);
    }

    public double distanceSqr(PVec other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(PVec other) {
        return Math.sqrt(distanceSqr(other));
    }

    public double dot(PVec other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public PVec cross(PVec other) {
        return new PVec(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x
        );
    }

    public double horizontalDistance(PVec other) {
        double dx = x - other.x;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public double verticalDistance(PVec other) {
        return Math.abs(y - other.y);
    }

    /**
     * The threshold is on the squared length, so a vector of length 1e-5 (squared 1e-10) counts as
     * zero here even though normalize, which tests the plain length against 1e-9, would still
     * rescale it.
     */
    public boolean isZero() {
        return lengthSqr() < 1.0E-9D;
    }

    /**
     * Near-zero vectors are returned unchanged rather than divided by a tiny length, so the result
     * is not guaranteed to have unit length.
     */
    public PVec normalize() {
        double length = length();
        if (length < 1.0E-9D) {
            return this;
        }

        return multiply(1.0D / length);
    }

    /**
     * Not clamped: amount 0 leaves this unchanged, 1 lands on target, and values outside 0..1
     * extrapolate.
     */
    public PVec lerp(PVec target, double amount) {
        x += (target.x - x) * amount;
        y += (target.y - y) * amount;
        z += (target.z - z) * amount;
        return this;
    }

    /**
     * Works on a copy of target so the target is not changed. From (0,0,0) toward (3,4,0) with
     * step 1 the distance is 5, so (0.6,0.8,0) is added; once the remaining distance is at most
     * step, it snaps exactly onto target.
     */
    public PVec moveTowards(PVec target, double step) {
        PVec diff = target.copy().subtract(this);
        double distance = diff.length();
        if (distance <= step || distance < 1.0E-9D) {
            return set(target);
        }

        return add(diff.multiply(step / distance));
    }

    /**
     * Passes through float precision, so this call rounds the double components; JOML writes the
     * rotated result back into the temporary vector.
     */
    public PVec rotate(Quaternionf rotation) {
        Vector3f vector = new Vector3f((float) x, (float) y, (float) z);
        rotation.transform(vector);
        x = vector.x;
        y = vector.y;
        z = vector.z;
        return this;
    }

    /**
     * Turns in the XZ plane about the pivot's vertical axis and leaves y alone; for example
     * (1,0,0) about the origin by π/2 has dx=1 and dz=0, so x becomes 0 and z becomes 1.
     */
    public PVec rotateAroundY(double radians, PVec pivot) {
        double dx = x - pivot.x;
        double dz = z - pivot.z;
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        x = pivot.x + dx * cos - dz * sin;
        z = pivot.z + dx * sin + dz * cos;
        return this;
    }

    /**
     * Shifting into pivot-relative coordinates before rotating makes the quaternion turn about the
     * pivot rather than the origin.
     */
    public PVec rotateAround(Quaternionf rotation, PVec pivot) {
        subtract(pivot);
        rotate(rotation);
        add(pivot);
        return this;
    }

    public Vec3 toVec3() {
        return new Vec3(x, y, z);
    }

    public Vector3f toVector3f() {
        return new Vector3f((float) x, (float) y, (float) z);
    }

    @Override
    public String toString() {
        return "PVec{" + x + ", " + y + ", " + z + "}";
    }
}

/*
 * An origin with a right/up/forward basis, used to convert points and directions between world
 * space and body-local space. In local space +x is right, +y is up and +z is opposite forward.
 * from builds the basis by removing the up component from a heading hint, falling back to the
 * entity yaw and then a fixed axis. It then rebuilds right and forward with cross products so all
 * three are unit length and mutually perpendicular.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.world.phys.Vec3;

public final class SpiderCrawlFrame {
    public final Vec3 origin;
    public final Vec3 right;
    public final Vec3 up;
    public final Vec3 forward;

    public SpiderCrawlFrame(Vec3 origin, Vec3 right, Vec3 up, Vec3 forward) {
        this.origin = origin;
        this.right = safeNormal(right, new Vec3(1.0, 0.0, 0.0));
        this.up = safeNormal(up, new Vec3(0.0, 1.0, 0.0));
        this.forward = safeNormal(forward, new Vec3(0.0, 0.0, 1.0));
    }

    public static SpiderCrawlFrame from(CaveStalkerEntity spider, Vec3 up, Vec3 forwardHint) {
        Vec3 normal = safeNormal(up, new Vec3(0.0, 1.0, 0.0));
        // Subtracting the projection onto up leaves only the part of the hint that lies in the
        // plane perpendicular to up.
        Vec3 forward = forwardHint.m_82546_(normal.m_82490_(forwardHint.m_82526_(normal)));
        if (forward.m_82556_() < 0.0001) {
            forward = Vec3.m_82498_(0.0F, spider.m_146908_());
            forward = forward.m_82546_(normal.m_82490_(forward.m_82526_(normal)));
        }
        if (forward.m_82556_() < 0.0001) {
            // If up is nearly vertical the z axis is used, otherwise the y axis, so the fallback
            // is never parallel to up.
            forward = Math.abs(normal.f_82480_) < 0.85 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
            forward = forward.m_82546_(normal.m_82490_(forward.m_82526_(normal)));
        }
        forward = safeNormal(forward, new Vec3(0.0, 0.0, 1.0));
        // Example: up (0,1,0) and forward (0,0,1) give right (1,0,0), and right × up gives forward
        // (0,0,1) again.
        Vec3 right = normal.m_82537_(forward);
        if (right.m_82556_() < 0.0001) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.m_82541_();
        // Recomputing forward from right and up makes it exactly perpendicular to both.
        forward = right.m_82537_(normal).m_82541_();
        return new SpiderCrawlFrame(spider.m_20182_(), right, normal, forward);
    }

    public Vec3 localToWorld(Vec3 local) {
        return this.origin
            .m_82549_(this.right.m_82490_(local.f_82479_))
            .m_82549_(this.up.m_82490_(local.f_82480_))
            .m_82546_(this.forward.m_82490_(local.f_82481_));
    }

    public Vec3 localDirection(Vec3 local) {
        return this.right.m_82490_(local.f_82479_)
            .m_82549_(this.up.m_82490_(local.f_82480_))
            .m_82546_(this.forward.m_82490_(local.f_82481_));
    }

    public Vec3 worldToLocal(Vec3 world) {
        Vec3 delta = world.m_82546_(this.origin);
        // Forward is negated to match localToWorld, so a point 2 blocks ahead maps to local z = −2
        // and converts back to the same spot.
        return new Vec3(delta.m_82526_(this.right), delta.m_82526_(this.up), -delta.m_82526_(this.forward));
    }

    public Vec3 worldDirectionToLocal(Vec3 world) {
        return new Vec3(world.m_82526_(this.right), world.m_82526_(this.up), -world.m_82526_(this.forward));
    }

    public static Vec3 safeNormal(Vec3 vector, Vec3 fallback) {
        // Vectors with squared length under 1e-6 are too short to normalize reliably, so the
        // fallback is used.
        return vector.m_82556_() < 0.000001 ? fallback.m_82541_() : vector.m_82541_();
    }
}

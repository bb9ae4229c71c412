/*
 * Mutable holder for the body's motion and orientation, with public fields that start at the
 * origin, facing +z with +y up and +x right, and the tuned body height. initialized starts false.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.world.phys.Vec3;

public final class SpiderBody {
    public Vec3 position = Vec3.f_82478_;
    public Vec3 previousPosition = Vec3.f_82478_;
    public Vec3 velocity = Vec3.f_82478_;
    public Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
    public Vec3 forward = new Vec3(0.0D, 0.0D, 1.0D);
    public Vec3 right = new Vec3(1.0D, 0.0D, 0.0D);
    public Vec3 desiredDirection = Vec3.f_82478_;
    public double desiredSpeed;
    public double bodyHeight = StalkerTuning.BODY_HEIGHT;
    public boolean frozen;
    public boolean initialized;
}

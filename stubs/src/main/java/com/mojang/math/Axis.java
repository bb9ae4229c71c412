// Stand-in for Mojang's com.mojang.math.Axis: rotations about the +Y and +X axes as joml quaternions (rendering only).
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);

    /** rotation(radians). */
    Quaternionf m_252961_(float radians);
}

/*
 * Bundles one surface probe result: foot point, surface normal, hit face and whether it is
 * grounded.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

record SurfaceHit(Vec3 worldFoot, Vec3 worldNormal, Direction face, boolean grounded) {
}

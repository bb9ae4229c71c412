/*
 * Small numeric and rotation helpers for the procedural code. They cover scalar interpolation and
 * stepping, yaw and pitch taken from a direction vector, quaternion to Euler conversions in YXZ
 * order, stepping a vector toward a target, and angle wrapping. All methods are static and keep no
 * state apart from three fixed unit directions.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ProceduralMath {
   public static final PVec DOWN = new PVec(0.0D, -1.0D, 0.0D);
   public static final PVec UP = new PVec(0.0D, 1.0D, 0.0D);
   public static final PVec FORWARD = new PVec(0.0D, 0.0D, 1.0D);

   private ProceduralMath() {
   }

   public static double lerp(double a, double b, double alpha) {
      return a + (b - a) * alpha;
   }

   public static float lerp(float a, float b, float alpha) {
      return a + (b - a) * alpha;
   }

   /**
    * Steps by at most maxDelta and lands exactly on target when the gap is smaller. For example,
    * current 0 with maxDelta 0.5 gives 0.3 for target 0.3 but only 0.5 for target 2.
    */
   public static double moveTowards(double current, double target, double maxDelta) {
      double delta = target - current;
      if (Math.abs(delta) < maxDelta) return target;
      return current + Math.signum(delta) * maxDelta;
   }

   public static float moveTowards(float current, float target, float maxDelta) {
      float delta = target - current;
      if (Math.abs(delta) < maxDelta) return target;
      return current + Math.signum(delta) * maxDelta;
   }

   public static PVec rotated(PVec vector, Quaternionf quaternion) {
      return vector.copy().rotate(quaternion);
   }

   /**
    * Pitch is the angle below the horizontal plane, because y is negated: DOWN yields +π/2 and UP
    * yields -π/2.
    */
   public static float pitch(PVec direction) {
      double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
      return (float)Math.atan2(-direction.y, horizontal);
   }

   /**
    * FORWARD yields 0 and a direction along +x yields -π/2.
    */
   public static float yaw(PVec direction) {
      return (float)Math.atan2(-direction.x, direction.z);
   }

   public static Quaternionf orientationFromYawPitchRoll(float yaw, float pitch, float roll) {
      return new Quaternionf().rotationYXZ(yaw, pitch, roll);
   }

   public static Vector3f eulerYXZ(Quaternionf quaternion) {
      return quaternion.getEulerAnglesYXZ(new Vector3f());
   }

   /**
    * Builds the rotation that turns FORWARD onto axis, takes its difference from relativeTo, and
    * returns that difference as YXZ Euler angles.
    */
   public static Vector3f rotationAroundAxis(PVec axis, Quaternionf relativeTo) {
      Quaternionf rotationTo = new Quaternionf().rotationTo(FORWARD.toVector3f(), axis.toVector3f());
      Quaternionf surfaceRelative = new Quaternionf(relativeTo).difference(rotationTo);
      return surfaceRelative.getEulerAnglesYXZ(new Vector3f());
   }

   /**
    * Mutates and returns v. When the target is within reach, or nearly coincident, v snaps to it,
    * which also avoids dividing by a tiny distance. Example: v (0,0,0), target (3,4,0), step 1
    * gives distance 5, ratio 0.2, v (0.6,0.8,0).
    */
   public static Vector3f moveTowards(Vector3f v, Vector3f target, float maxDistanceDelta) {
      Vector3f diff = new Vector3f(target).sub(v);
      float distance = diff.length();
      if (distance <= maxDistanceDelta || distance < 0.000001F) {
         v.set(target);
      } else {
         float ratio = maxDistanceDelta / distance;
         v.add(diff.mul(ratio));
      }

      return v;
   }

   public static PVec average(List<PVec> values) {
      return PVec.average(values);
   }

   /**
    * Shifts by at most one full turn, so the result falls in [-π, π] only for inputs within [-3π,
    * 3π]. For example, 4.0 becomes about -2.283.
    */
   public static float wrapRadians(float radians) {
      if (radians > Math.PI) return radians - 6.2831855F;
      if (radians < -Math.PI) return radians + 6.2831855F;
      return radians;
   }
}

/*
 * Chooses which quaternion a procedural pivot follows, read from one of a
 * ProceduralSpiderRuntime's orientation fields. Every mode returns a new quaternion, so callers
 * may change the result without altering the spider's state.
 */
package net.dorvavan.cavestalker.common.procedural;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public enum ProceduralPivotMode {
   Y_AXIS {
      public Quaternionf get(ProceduralSpiderRuntime spider) {
         // Keeps only the yaw of the YXZ decomposition and discards pitch and roll.
         Vector3f eulerAngles = ProceduralMath.eulerYXZ(spider.orientation);
         return new Quaternionf().rotateY(eulerAngles.y);
      }
   },
   SPIDER_ORIENTATION {
      public Quaternionf get(ProceduralSpiderRuntime spider) {
         return new Quaternionf(spider.orientation);
      }
   },
   GROUND_ORIENTATION {
      public Quaternionf get(ProceduralSpiderRuntime spider) {
         return new Quaternionf(spider.preferredOrientation);
      }
   },
   SURFACE_ORIENTATION {
      public Quaternionf get(ProceduralSpiderRuntime spider) {
         return new Quaternionf(spider.surfaceOrientation);
      }
   };

   public abstract Quaternionf get(ProceduralSpiderRuntime spider);
}

/*
 * Answers 2D queries on vertex lists treated as closed loops, with the last vertex joined back to
 * the first. It offers an even-odd containment test and a nearest point on the outline, which is
 * built on a clamped segment projection.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.List;

import org.joml.Vector2d;

public final class ProceduralPolygon {
   private ProceduralPolygon() {
   }

   public static boolean pointInPolygon(Vector2d point, List<Vector2d> polygon) {
      int intersections = 0;

      for (int i = 0; i < polygon.size(); i++) {
         Vector2d start = polygon.get(i);
         Vector2d end = polygon.get((i + 1) % polygon.size());
         // The half-open comparison counts a vertex shared by two edges only once and skips
         // horizontal edges, so the slope below never divides by zero. Only crossings to the left
         // of the point are counted.
         if ((start.y <= point.y && end.y > point.y) || (end.y <= point.y && start.y > point.y)) {
            double slope = (end.x - start.x) / (end.y - start.y);
            double intersectionX = start.x + (point.y - start.y) * slope;
            if (intersectionX < point.x) {
               intersections++;
            }
         }
      }

      return intersections % 2 == 1;
   }

   public static Vector2d nearestPointInPolygon(Vector2d point, List<Vector2d> polygon) {
      // Needs at least one vertex. Only the outline is searched, so a point lying inside still
      // maps to the nearest boundary point.
      Vector2d result = new Vector2d(polygon.get(0));
      double distance = point.distance(result);

      for (int i = 0; i < polygon.size(); i++) {
         Vector2d a = polygon.get(i);
         Vector2d b = polygon.get((i + 1) % polygon.size());
         Vector2d candidate = nearestPointOnClampedLine(point, a, b);
         double candidateDistance = point.distance(candidate);
         if (candidateDistance < distance) {
            result = candidate;
            distance = candidateDistance;
         }
      }

      return result;
   }

   public static Vector2d nearestPointOnClampedLine(Vector2d point, Vector2d a, Vector2d b) {
      Vector2d aToPoint = new Vector2d(point.x - a.x, point.y - a.y);
      Vector2d line = new Vector2d(b.x - a.x, b.y - a.y);
      double dot = aToPoint.dot(line);
      double length = a.distance(b);
      double factor = dot / (length * length);
      // Clamping keeps the result on the segment. For example, a (0,0), b (2,0) and point (3,1)
      // give dot 6 and factor 1.5, which clamps to 1 and yields (2,0).
      factor = Math.max(0.0D, Math.min(1.0D, factor));
      return new Vector2d(a.x + factor * line.x, a.y + factor * line.y);
   }
}

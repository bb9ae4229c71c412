/*
 * Builds the path an entity's body follows when it moves from one supporting block face to
 * another, and samples positions, headings and up-vectors along it. between() sorts the pair by
 * the angle between their normals and by whether they share a block, then fixes three points.
 * point, tangent and normal read these final fields with a parameter clamped to 0..1: the straight
 * types move linearly, the corner types along a quadratic Bezier. The up-vector blends the two
 * face normals with a smoothstep.
 */
package net.dorvavan.cavestalker.common.procedural;

import java.util.List;

import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.core.Direction;

public final class SurfaceTransition {
  public enum Type {
    COPLANAR,
    BRIDGE,
    CONVEX,
    CONCAVE
  }

  public final SurfaceFace from;
  public final SurfaceFace to;
  public final Type type;
  /**
   * For the straight types control is the midpoint of start and end; for the corner types it is
   * the Bezier control point.
   */
  public final PVec start;
  public final PVec control;
  public final PVec end;

  private SurfaceTransition(
      SurfaceFace from,
      SurfaceFace to,
      Type type,
      PVec start,
      PVec control,
      PVec end) {
    this.from = from;
    this.to = to;
    this.type = type;
    this.start = start;
    this.control = control;
    this.end = end;
  }

  public static SurfaceTransition between(
      final CaveStalkerEntity entity,
      final SurfaceFace from,
      final SurfaceFace to,
      final PVec referencePoint,
      final double clearance) {
    final PVec fromNormal = from.normal().normalize();
    final PVec toNormal = to.normal().normalize();
    final double normalDot = fromNormal.dot(toNormal);

    // Nearly parallel faces: straight move, a bridge when the supports are not adjacent.
    if (normalDot > 0.98D) {
      final PVec start = from.attachedBodyPoint(entity, referencePoint, clearance);
      final PVec end = to.attachedBodyPoint(entity, referencePoint, clearance);
      // Supports at (0,0,0) and (1,0,0) are 1 apart, giving COPLANAR; (0,0,0) and (2,0,0) are 2
      // apart, giving BRIDGE.
      final Type type = supportDistance(from, to) > 1 ? Type.BRIDGE : Type.COPLANAR;
      return new SurfaceTransition(from, to, type, start, start.copy().lerp(end, 0.5D), end);
    }

    final PVec edge = sharedEdge(entity, from, to, referencePoint);
    // With clearance 0.5 this is max(0.34, 0.46) = 0.46; with clearance 0.3 the floor of 0.34 wins
    // over 0.276.
    final double extent = Math.max(0.34D, clearance * 0.92D);
    // Two faces of the same block meet at an outer corner.
    if (from.blockPos().equals(to.blockPos())) {
      // For a top face (up) turning onto an east side face, start hovers above the top and sits
      // back from the edge, end sits beside the side face below the edge, and control lies
      // diagonally outside the corner.
      final PVec start = edge.copy().add(fromNormal.copy().multiply(clearance))
          .subtract(toNormal.copy().multiply(extent));
      final PVec end = edge.copy().add(toNormal.copy().multiply(clearance))
          .subtract(fromNormal.copy().multiply(extent));
      final PVec control = edge.copy().add(fromNormal.copy().add(toNormal).multiply(clearance * 1.08D));
      return new SurfaceTransition(from, to, Type.CONVEX, start, control, end);
    }

    // Offsetting by clearance from both planes keeps the body off floor and wall at once. From a
    // floor onto a wall facing -X, start lies along the floor away from the wall and end lies up
    // the wall.
    final PVec safeCorner = edge.copy()
        .add(fromNormal.copy().multiply(clearance))
        .add(toNormal.copy().multiply(clearance));
    final PVec start = safeCorner.copy().add(toNormal.copy().multiply(extent));
    final PVec end = safeCorner.copy().add(fromNormal.copy().multiply(extent));
    return new SurfaceTransition(from, to, Type.CONCAVE, start, safeCorner, end);
  }

  public PVec point(final double rawT) {
    final double t = clamp01(rawT);
    // Since control is the midpoint here, the Bezier would trace exactly this line, so the linear
    // form gives the same points.
    if (type == Type.COPLANAR || type == Type.BRIDGE) {
      return start.copy().lerp(end, t);
    }
    // Quadratic Bezier through start, control and end.
    final double u = 1.0D - t;
    return start.copy().multiply(u * u)
        .add(control.copy().multiply(2.0D * u * t))
        .add(end.copy().multiply(t * t));
  }

  public PVec tangent(final double rawT) {
    final double t = clamp01(rawT);
    if (type == Type.COPLANAR || type == Type.BRIDGE) {
      return end.copy().subtract(start).normalize();
    }
    // Derivative of the quadratic Bezier.
    final PVec first = control.copy().subtract(start).multiply(2.0D * (1.0D - t));
    final PVec second = end.copy().subtract(control).multiply(2.0D * t);
    final PVec tangent = first.add(second);
    // A zero derivative falls back to the chord direction, so the result is never normalized from
    // a zero vector.
    return tangent.isZero() ? end.copy().subtract(start).normalize() : tangent.normalize();
  }

  public PVec normal(final double rawT) {
    // Eased, not linear: raw 0.25 gives 0.15625, raw 0.5 gives 0.5.
    final double t = smoothStep(rawT);
    final PVec fromNormal = from.normal().normalize();
    final PVec toNormal = to.normal().normalize();
    // Uses the same 0.98 cut as between(), so straight transitions keep a fixed up-vector.
    if (fromNormal.dot(toNormal) > 0.98D) {
      return fromNormal;
    }
    return fromNormal.lerp(toNormal, t).normalize();
  }

  public List<PVec> clearanceSamples() {
    // Six evenly spaced points, 0.2 apart in t, including both ends.
    return List.of(point(0.0D), point(0.2D), point(0.4D), point(0.6D), point(0.8D), point(1.0D));
  }

  public boolean changesNormal() {
    // The threshold is looser than the 0.98 used elsewhere, so pairs with a dot between 0.94 and
    // 0.98 take a curved path yet report no change.
    return from.normal().normalize().dot(to.normal().normalize()) < 0.94D;
  }

  public boolean isBridge() {
    return type == Type.BRIDGE;
  }

  // Manhattan distance between the two supporting blocks.
  private static int supportDistance(final SurfaceFace from, final SurfaceFace to) {
    return Math.abs(from.blockPos().m_123341_() - to.blockPos().m_123341_())
        + Math.abs(from.blockPos().m_123342_() - to.blockPos().m_123342_())
        + Math.abs(from.blockPos().m_123343_() - to.blockPos().m_123343_());
  }

  // Point on the line where both face planes meet, placed along the free axis between both contacts.
  private static PVec sharedEdge(
      final CaveStalkerEntity entity,
      final SurfaceFace from,
      final SurfaceFace to,
      final PVec reference) {
    final PVec fromContact = from.contactCenter(entity);
    final PVec toContact = to.contactCenter(entity);
    // Starts from the reference point, so the free-axis coordinate comes from it unless the
    // contacts replace it below.
    final PVec edge = reference.copy();
    setAxis(edge, from.face().m_122434_(), axisValue(fromContact, from.face().m_122434_()));
    setAxis(edge, to.face().m_122434_(), axisValue(toContact, to.face().m_122434_()));

    final PVec clampedFrom = from.nearestContact(entity, edge);
    final PVec clampedTo = to.nearestContact(entity, edge);
    final Direction.Axis freeAxis = freeAxis(from.face().m_122434_(), to.face().m_122434_());
    if (freeAxis != null) {
      // The midpoint of the two clamped contacts along the free axis places the edge point where
      // both faces can be reached.
      setAxis(edge, freeAxis, (axisValue(clampedFrom, freeAxis) + axisValue(clampedTo, freeAxis)) * 0.5D);
    }
    setAxis(edge, from.face().m_122434_(), axisValue(fromContact, from.face().m_122434_()));
    setAxis(edge, to.face().m_122434_(), axisValue(toContact, to.face().m_122434_()));
    return edge;
  }

  /**
   * Returns the first axis, in enum order, that is neither input; when both inputs are equal, that
   * is the first other axis.
   */
  private static Direction.Axis freeAxis(final Direction.Axis first, final Direction.Axis second) {
    for (final Direction.Axis axis : Direction.Axis.values()) {
      if (axis != first && axis != second) {
        return axis;
      }
    }
    return null;
  }

  private static double axisValue(final PVec value, final Direction.Axis axis) {
    switch (axis) {
      case X:
        return value.x;
      case Y:
        return value.y;
      case Z:
        return value.z;
      default:
        throw new IncompatibleClassChangeError();
    }
  }

  private static void setAxis(final PVec value, final Direction.Axis axis, final double coordinate) {
    switch (axis) {
      case X:
        value.x = coordinate;
        return;
      case Y:
        value.y = coordinate;
        return;
      case Z:
        value.z = coordinate;
        return;
      default:
        return;
    }
  }

  private static double smoothStep(final double raw) {
    final double t = clamp01(raw);
    // Cubic ease 3t² − 2t³, with zero slope at 0 and 1.
    return t * t * (3.0D - 2.0D * t);
  }

  private static double clamp01(final double value) {
    return Math.max(0.0D, Math.min(1.0D, value));
  }
}

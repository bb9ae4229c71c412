/*
 * Pairs a block position with one of its six sides and turns that pair into world-space geometry
 * for the climbing entity. It provides a unit normal, the cell the side faces, contact points
 * snapped onto the block's collision box, and body points pushed out along the normal by a
 * clearance. Each geometric query reads the block's collision shape from the entity's level at
 * call time through collisionBounds, so results follow the current world rather than stored state.
 * contactCenter and nearestContact share the same snapping rule, and bodyPoint and
 * attachedBodyPoint build on them.
 */
package net.dorvavan.cavestalker.common.procedural;

import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public record SurfaceFace(BlockPos blockPos, Direction face) {
    /**
     * Inset used only by nearestContact, so clamped tangential coordinates stay just inside the
     * box edges instead of landing exactly on them.
     */
    private static final double FACE_EPSILON = 0.001;

    public PVec normal() {
        return new PVec(face.m_122429_(), face.m_122430_(), face.m_122431_());
    }

    public BlockPos airPos() {
        return blockPos.m_121945_(face);
    }

    /**
     * A face is exposed only when the support block's collision shape fails the m_83281_ test and
     * the shape of the cell in front of the face (airPos) passes it. Both checks query the level
     * on every call.
     */
    public boolean isExposed(CaveStalkerEntity entity) {
        BlockState support = entity.m_9236_().m_8055_(blockPos);
        VoxelShape supportShape = support.m_60812_(entity.m_9236_(), blockPos);
        if (supportShape.m_83281_()) {
            return false;
        }
        BlockPos outside = airPos();
        BlockState outsideState = entity.m_9236_().m_8055_(outside);
        return outsideState.m_60812_(entity.m_9236_(), outside).m_83281_();
    }

    public PVec contactCenter(CaveStalkerEntity entity) {
        AABB bounds = collisionBounds(entity);
        // Starts from the centre of the collision box on all three axes; for example, a full cube
        // at block (4,10,-2) gives (4.5,10.5,-1.5). The switch then moves only the face's own axis
        // onto the box boundary, so UP yields y = 11.0.
        double x = blockPos.m_123341_() + (bounds.f_82288_ + bounds.f_82291_) * 0.5;
        double y = blockPos.m_123342_() + (bounds.f_82289_ + bounds.f_82292_) * 0.5;
        double z = blockPos.m_123343_() + (bounds.f_82290_ + bounds.f_82293_) * 0.5;

        // Snap the axis of this face onto the collision box boundary
        switch (face) {
            case WEST -> x = blockPos.m_123341_() + bounds.f_82288_;
            case EAST -> x = blockPos.m_123341_() + bounds.f_82291_;
            case DOWN -> y = blockPos.m_123342_() + bounds.f_82289_;
            case UP -> y = blockPos.m_123342_() + bounds.f_82292_;
            case NORTH -> z = blockPos.m_123343_() + bounds.f_82290_;
            case SOUTH -> z = blockPos.m_123343_() + bounds.f_82293_;
            default -> {
            }
        }
        return new PVec(x, y, z);
    }

    /**
     * Same snapping as contactCenter, but it keeps the tangential position of worldPoint, clamped
     * into the face, so the entity can attach where it already is instead of at the face centre.
     */
    public PVec nearestContact(CaveStalkerEntity entity, PVec worldPoint) {
        AABB bounds = collisionBounds(entity);
        double minX = blockPos.m_123341_() + bounds.f_82288_ + FACE_EPSILON;
        double maxX = blockPos.m_123341_() + bounds.f_82291_ - FACE_EPSILON;
        double minY = blockPos.m_123342_() + bounds.f_82289_ + FACE_EPSILON;
        double maxY = blockPos.m_123342_() + bounds.f_82292_ - FACE_EPSILON;
        double minZ = blockPos.m_123343_() + bounds.f_82290_ + FACE_EPSILON;
        double maxZ = blockPos.m_123343_() + bounds.f_82293_ - FACE_EPSILON;

        double x = clamp(worldPoint.x, minX, maxX);
        double y = clamp(worldPoint.y, minY, maxY);
        double z = clamp(worldPoint.z, minZ, maxZ);

        switch (face) {
            case WEST -> x = blockPos.m_123341_() + bounds.f_82288_;
            case EAST -> x = blockPos.m_123341_() + bounds.f_82291_;
            case DOWN -> y = blockPos.m_123342_() + bounds.f_82289_;
            case UP -> y = blockPos.m_123342_() + bounds.f_82292_;
            case NORTH -> z = blockPos.m_123343_() + bounds.f_82290_;
            case SOUTH -> z = blockPos.m_123343_() + bounds.f_82293_;
            default -> {
            }
        }
        return new PVec(x, y, z);
    }

    public PVec bodyPoint(CaveStalkerEntity entity, double clearance) {
        return contactCenter(entity).add(normal().multiply(clearance));
    }

    public PVec attachedBodyPoint(CaveStalkerEntity entity, PVec bodyPosition, double clearance) {
        return nearestContact(entity, bodyPosition).add(normal().multiply(clearance));
    }

    /**
     * Signed distance of the target from the plane through contactCenter. Positive means the
     * target is on the open side of the face; negative means it lies behind the support block.
     */
    public double targetSide(CaveStalkerEntity entity, PVec target) {
        return target.copy().subtract(contactCenter(entity)).dot(normal());
    }

    public boolean isFloor() {
        return face == Direction.UP;
    }

    public boolean isCeiling() {
        return face == Direction.DOWN;
    }

    public boolean isWall() {
        return face.m_122434_() != Direction.Axis.Y;
    }

    private AABB collisionBounds(CaveStalkerEntity entity) {
        BlockState state = entity.m_9236_().m_8055_(blockPos);
        VoxelShape shape = state.m_60812_(entity.m_9236_(), blockPos);
        // Falls back to a full unit cube when the shape passes the m_83281_ test, so contact and
        // body points stay defined even if the support block has changed since the face was
        // chosen.
        return shape.m_83281_() ? new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0) : shape.m_83215_();
    }

    private static double clamp(double value, double min, double max) {
        // If the epsilon inset makes min exceed max, the box is thinner than 0.002 on that axis
        // and the midpoint is returned; for example, min 0.501 and max 0.499 give 0.5.
        if (min > max) {
            return (min + max) * 0.5;
        }
        return Math.max(min, Math.min(max, value));
    }
}

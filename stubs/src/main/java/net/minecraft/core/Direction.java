// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction: the six faces in MC order, with Axis and Plane.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;

public enum Direction {
    DOWN(0, -1, 0, "down", Axis.Y),
    UP(0, 1, 0, "up", Axis.Y),
    NORTH(0, 0, -1, "north", Axis.Z),
    SOUTH(0, 0, 1, "south", Axis.Z),
    WEST(-1, 0, 0, "west", Axis.X),
    EAST(1, 0, 0, "east", Axis.X);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final String name;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, String name, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.name = name;
        this.axis = axis;
    }

    /** getNearest: the face whose normal has the largest (float) dot product; the first in values() wins ties, NORTH if none is positive. */
    public static Direction m_122366_(double x, double y, double z) {
        float fx = (float) x, fy = (float) y, fz = (float) z;
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = fx * d.stepX + fy * d.stepY + fz * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public int m_122429_() {
        return this.stepX;
    }

    public int m_122430_() {
        return this.stepY;
    }

    public int m_122431_() {
        return this.stepZ;
    }

    public String m_122433_() {
        return this.name;
    }

    public Axis m_122434_() {
        return this.axis;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public enum Axis {
        X,
        Y,
        Z;
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(this.faces).iterator();
        }
    }
}

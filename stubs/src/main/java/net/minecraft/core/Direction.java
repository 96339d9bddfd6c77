// Stand-in for the game's Direction: the six block faces with their steps, turns and names.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1, Axis.Y),
    UP(0, 1, 0, -1, Axis.Y),
    NORTH(0, 0, -1, 2, Axis.Z),
    SOUTH(0, 0, 1, 0, Axis.Z),
    WEST(-1, 0, 0, 1, Axis.X),
    EAST(1, 0, 0, 3, Axis.X);

    private final int stepX, stepY, stepZ;
    /** Index among the horizontal faces, counted clockwise from south; -1 for up and down. */
    private final int data2d;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, int data2d, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
        this.axis = axis;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return axis; }
    public int get2DDataValue() { return data2d; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The horizontal face a quarter turn clockwise seen from above (north, east, south, west). */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("No clockwise turn for " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("No counter-clockwise turn for " + this);
        };
    }

    /** Yaw in degrees: south 0, west 90, north 180, east 270. */
    public float toYRot() { return (data2d & 3) * 90f; }

    /** The horizontal face for a yaw in degrees (0 south, 90 west, 180 north, 270 east). */
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public static Direction from2DDataValue(int v) {
        return switch (Math.floorMod(v, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    /** The face whose step points most along the given vector. */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > max) {
                max = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}

/*
 * Holds fixed tuning values for the spider's body geometry, eight legs, stepping, balance,
 * climbing and combat as static constants. The class cannot be instantiated. The per-leg arrays
 * are indexed 0 to 7, one entry per leg.
 */
package net.dorvavan.cavestalker.common;

public final class StalkerTuning {
    /**
     * Matches the length of every per-leg array below.
     */
    public static final int LEG_COUNT = 8;
    public static final double BODY_HEIGHT = 0.46;
    public static final double BODY_SURFACE_CLEARANCE = 0.46;
    /**
     * The four segment lengths add up to 2.30, slightly more than MAX_LEG_REACH.
     */
    public static final double COXA_LENGTH = 0.45;
    public static final double FEMUR_LENGTH = 0.65;
    public static final double TIBIA_LENGTH = 0.90;
    public static final double TARSUS_LENGTH = 0.30;
    public static final double MAX_LEG_REACH = 2.1999999999999997;
    /**
     * SpiderSurfaceProbe uses this as the minimum straight-line distance from hip to foot.
     */
    public static final double MIN_LEG_REACH = 0.55;
    public static final float COXA_THICKNESS = 1.56f;
    public static final float FEMUR_THICKNESS = 1.68f;
    public static final float TIBIA_THICKNESS = 1.26f;
    public static final float TARSUS_THICKNESS = 0.84f;
    public static final float SOCKET_THICKNESS = 1.44f;
    public static final double FOOT_TARGET_RADIUS = 2.65;
    public static final double FOOT_PROBE_DISTANCE = 2.20;
    public static final double WALL_PROBE_DISTANCE = 1.85;
    /**
     * SpiderSurfaceProbe rejects footholds farther than this from the current foot unless a long
     * step is allowed.
     */
    public static final double MAX_STEP_DISTANCE = 2.35;
    public static final double MAX_BODY_STEP = 0.20;
    public static final double BODY_SPEED_TICK_SCALE = 0.18;
    public static final double MAX_VERTICAL_REACH = 2.28;
    /**
     * SpiderSurfaceProbe measures this limit in the body-local horizontal plane from the hip.
     */
    public static final double MAX_HORIZONTAL_REACH = 3.48;
    public static final int MIN_STEP_INTERVAL = 2;
    public static final int STEP_DURATION = 5;
    public static final double STEP_ARC_HEIGHT = 0.34;
    public static final int MAX_MOVING_LEGS = 2;
    public static final float BODY_ORIENTATION_LERP = 0.12f;
    public static final float FOOT_NORMAL_LERP = 0.28f;
    public static final float BODY_VISUAL_TILT_LIMIT = 28.0f;
    public static final float MAX_BODY_TILT_PER_TICK = 2.0f;
    public static final double STALK_SPEED = 0.95;
    public static final double CRAWL_SPEED = 1.15;
    public static final double BURST_SPEED = 1.45;
    public static final double TREE_CLIMB_SPEED = 0.13;
    public static final double CEILING_CRAWL_SPEED = 0.58;
    public static final double EDGE_TRANSITION_SPEED_MULTIPLIER = 0.42;
    public static final double SUPPORT_CENTER_SHIFT = 0.055;
    public static final double SUPPORT_UNSTABLE_DISTANCE = 0.62;
    public static final double SUPPORT_BAD_DISTANCE = 0.98;
    public static final int MIN_STABLE_FEET = 5;
    public static final int RECOVERY_SUPPORT_FEET = 5;
    public static final int MIN_CLIMB_FEET = 4;
    public static final int RECOVERY_TICKS = 18;
    public static final double BALANCED_SPEED_SCALE = 0.82;
    public static final double CLIMB_ENGAGE_VERTICAL = 1.10;
    public static final double CLIMB_KEEP_DRIVING_VERTICAL = 0.85;
    public static final double CLIMB_ANCHOR_MAX_PROBE = 4.0;
    public static final double BITE_RANGE = 2.25;
    public static final double BITE_DAMAGE = 18.0;
    public static final int BITE_COOLDOWN = 42;
    public static final double RETREAT_DISTANCE = 5.25;
    public static final int LIGHT_AVOIDANCE_THRESHOLD = 11;
    public static final float FEAR_HEALTH_FRACTION = 0.24f;
    /**
     * Legs come in mirrored pairs (0,1), (2,3), (4,5), (6,7) that share height and z; even indices
     * lie on the negative-x side.
     */
    public static final double[] HIP_X = {-0.52, 0.52, -0.58, 0.58, -0.58, 0.58, -0.50, 0.50};
    public static final double[] HIP_Y = {0.20, 0.20, 0.19, 0.19, 0.18, 0.18, 0.17, 0.17};
    public static final double[] HIP_Z = {-0.76, -0.76, -0.24, -0.24, 0.36, 0.36, 0.86, 0.86};
    /**
     * Rest foot offsets mirror the hip arrays, each reaching roughly twice as far out in x as its
     * hip.
     */
    public static final double[] REST_X = {-1.10, 1.10, -1.30, 1.30, -1.30, 1.30, -1.13, 1.13};
    public static final double[] REST_Z = {-0.96, -0.96, -0.32, -0.32, 0.36, 0.36, 1.03, 1.03};
    public static final double[] BEND_Z_BIAS = {-0.34, -0.34, -0.10, -0.10, 0.14, 0.14, 0.36, 0.36};
    public static final double[] COXA_Z_BIAS = {-0.24, -0.24, -0.08, -0.08, 0.10, 0.10, 0.26, 0.26};

    private StalkerTuning() {
    }
}

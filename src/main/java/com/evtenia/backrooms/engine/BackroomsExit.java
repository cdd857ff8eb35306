/*
 * Defines the exit panel's lane and floor height. It also tests whether a single movement step
 * passes forward through the crossing plane while staying inside that lane.
 */
package com.evtenia.backrooms.engine;

/** No-clip exit lane through the exit panel. */
public final class BackroomsExit {
    public static final String PANEL = "film_chair_exit_noclip_panel";
    public static final double FLOOR = -2.1692525154352187;
    public static final double MIN_X = -122.20;
    public static final double MAX_X = -120.20;
    public static final double WALL_Z = 131.78;
    public static final double CROSS_Z = 131.96;

    private BackroomsExit() {}

    public static boolean inLane(double x, double y) {
        // The lane accepts x strictly between -121.92 and -120.48, with feet within 0.35 of FLOOR.
        return x > -121.92 && x < -120.48 && Math.abs(y - FLOOR) < 0.35;
    }

    /**
     * Both endpoints must be in the lane. z must move forward from below CROSS_Z to at or past it,
     * by less than 1.0. For example, 131.90 → 132.00 counts, but 131.00 → 132.10 does not.
     */
    public static boolean crossed(double oldX, double oldY, double oldZ, double x, double y, double z) {
        return inLane(oldX, oldY) && inLane(x, y)
                && oldZ < CROSS_Z && z >= CROSS_Z && z - oldZ > 0.0 && (z - oldZ) < 1.0;
    }
}

/*
 * Gives Clark's pose for an opening time; he is visible only in two half-open windows and
 * otherwise gets a shared hidden pose. In the distant reveal he moves 3.5 units along z over three
 * seconds at x = 14. In the doorway rush he moves 1.2 units over 0.625 s at x = 26, with animation
 * time advancing at 1.3 and 2.35 per second.
 */
package com.evtenia.backrooms.engine;

/** Scripted appearances of Clark during the opening sequence. */
public final class OpeningClarkPath {
    public static final double DISTANT_START = 282.844010677344;
    public static final double DISTANT_END = 285.844010677344;
    /**
     * These times match the camera's doorway-rush shot thresholds to three decimals.
     */
    public static final double RUSH_START = 311.844010677344;
    public static final double RUSH_END = 312.469010677344;

    public enum Shot { HIDDEN, DISTANT_REVEAL, DOORWAY_RUSH }
    public record Pose(boolean visible, double x, double y, double z, double yaw,
            float height, int animation, float animationTime, Shot shot) {}

    private OpeningClarkPath() {
    }

    public static Pose at(double localOpeningSeconds) {
        if (!Double.isFinite(localOpeningSeconds)) throw new IllegalArgumentException("Non-finite Clark cinema time");
        if (localOpeningSeconds >= DISTANT_START && localOpeningSeconds < DISTANT_END) {
            double t = localOpeningSeconds - DISTANT_START;
            double q = t / 3.0;
            return new Pose(true, 14.0, 1.0, 58.0 + 3.5 * q, Math.PI,
                    2.85f, 3, (float) (t * 1.3), Shot.DISTANT_REVEAL);
        }
        if (localOpeningSeconds >= RUSH_START && localOpeningSeconds < RUSH_END) {
            double t = localOpeningSeconds - RUSH_START;
            double q = t / 0.625;
            return new Pose(true, 26, 1, 98.2 + 1.2 * q, Math.PI,
                    2.85f, 3, (float) (.18 + t * 2.35), Shot.DOORWAY_RUSH);
        }
        return HIDDEN;
    }

    /**
     * Used for every time outside both windows, with animation 4 instead of 3.
     */
    private static final Pose HIDDEN = new Pose(
            false, 14, 1, 58, Math.PI, 2.85f, 4, 0, Shot.HIDDEN);
}

/*
 * Holds the poster's model, sound, size and audio parameters, plus its fixed placement on the exit
 * floor height. Playback rate-limits the greeting so it starts at most once per REPEAT_SECONDS.
 */
package com.evtenia.backrooms.engine;

/** Caveman poster placement and its repeating greeting audio. */
public final class CavemanPoster {
    public static final String MODEL = "caveman_poster";
    public static final String SOUND = "backrooms:cave_man_poster_greetings";
    public static final double WIDTH = 0.875;
    public static final double HEIGHT = 2.15625;
    public static final float RANGE = 10.0F;
    public static final float GAIN = 0.625F;
    public static final double REPEAT_SECONDS = 265.3;

    private CavemanPoster() {}

    /**
     * The placement reuses BackroomsExit.FLOOR, so the poster sits on the same floor level as the
     * exit lane.
     */
    public static World.Prop retailPlacement() {
        return new World.Prop(MODEL, -117.50, BackroomsExit.FLOOR, 113.55, 0.0F, 1.0F);
    }

    /** Allows at most one start per repeat interval, and none while already playing. */
    public static final class Playback {
        /**
         * The initial value is negative infinity, so the first audible, non-playing call always
         * succeeds.
         */
        private double nextStart = Double.NEGATIVE_INFINITY;

        /**
         * A successful start pushes the next allowed start REPEAT_SECONDS ahead. For example,
         * starting at 10.0 blocks further starts until 275.3, and failed calls leave the gate
         * unchanged.
         */
        public boolean start(double seconds, boolean audible, boolean playing) {
            if (!Double.isFinite(seconds) || !audible || playing || seconds < nextStart) return false;
            nextStart = seconds + REPEAT_SECONDS;
            return true;
        }

        public void reset() { nextStart = Double.NEGATIVE_INFINITY; }
    }
}

/*
 * Turns a single elapsed clock into the current cinematic stage and card, with that stage's local
 * time and duration. The stages run in a fixed order: intro cards, a 3D arrival of caller-given
 * length, an end black screen, the title card, then finished. eventsBetween reports which stage
 * boundaries a clock step passed, as bit flags. Every public method validates the arrival duration
 * first.
 */
package com.evtenia.backrooms.engine;

/** Deterministic opening cinematic timeline. */
public final class CinematicTimeline {
    public static final double INTRO_DURATION = 14.535011;
    public static final double END_DURATION = 6.942993;
    public static final double ASYNC_START = 2.2;
    public static final double ASYNC_END = 6.566666666666666;
    public static final double DATE_START = 9.233333333333333;
    public static final double DATE_END = 12.766666666666667;
    /**
     * END_TITLE_START is measured from the end of the arrival, not from time zero.
     */
    public static final double END_TITLE_START = 1.2666666666666666;

    /**
     * Each flag is a distinct power of two, so one call can OR several cues into the same mask.
     */
    public static final int INTRO_STARTED = 1;
    public static final int ARRIVAL_STARTED = 2;
    public static final int END_STARTED = 4;
    public static final int COMPLETE = 8;

    public enum Stage { INTRO_TRACKING, ASYNC_CARD, INTRO_BLACK, DATE_CARD, ARRIVAL_3D, END_BLACK, BACKROOMS_CARD, FINISHED }
    public enum Card { NONE, ASYNC, DATE, BACKROOMS }

    public record Frame(Stage stage, Card card, double elapsed, double localTime, double stageDuration,
                        boolean worldVisible, boolean controlsLocked, double trackingIntensity) {
        public double progress() {
            return stageDuration <= 0.0 ? 1.0 : Math.max(0.0, Math.min(1.0, localTime / stageDuration));
        }

        public boolean finished() { return stage == Stage.FINISHED; }
    }

    private CinematicTimeline() {}

    /**
     * Stages are tested in time order, and the first threshold above now wins. Each hard-coded
     * duration is the gap between its thresholds; for example, ASYNC_END - ASYNC_START = 4.3667.
     * With arrivalDuration 30, a clock of 46 gives BACKROOMS_CARD with localTime 46 - 44.535 -
     * 1.267 ≈ 0.198.
     */
    public static Frame frame(double elapsed, double arrivalDuration) {
        validArrival(arrivalDuration);
        if (!Double.isFinite(elapsed)) throw new IllegalArgumentException("Non-finite cinematic clock");
        // Negative clocks are clamped to zero, so they report the start of INTRO_TRACKING.
        double now = Math.max(0.0, elapsed);
        if (now < ASYNC_START) return state(Stage.INTRO_TRACKING, Card.NONE, now, now, ASYNC_START,
                false, tracking(now));
        if (now < ASYNC_END) return state(Stage.ASYNC_CARD, Card.ASYNC, now, now - ASYNC_START,
                4.366666666666666, false, 0.0);
        if (now < DATE_START) return state(Stage.INTRO_BLACK, Card.NONE, now, now - ASYNC_END,
                2.666666666666666, false, tracking(now));
        if (now < DATE_END) return state(Stage.DATE_CARD, Card.DATE, now, now - DATE_START,
                3.533333333333335, false, 0.0);
        if (now < INTRO_DURATION) return state(Stage.INTRO_BLACK, Card.NONE, now, now - DATE_END,
                1.7683443333333333, false, 0.0);
        double arrivalStart = INTRO_DURATION + arrivalDuration;
        // ARRIVAL_3D is the only frame from state() with the world visible. Controls stay locked
        // there as well.
        if (now < arrivalStart) return state(Stage.ARRIVAL_3D, Card.NONE, now, now - INTRO_DURATION,
                arrivalDuration, true, 0.0);
        double ended = now - arrivalStart;
        if (now < arrivalStart + END_TITLE_START) return state(Stage.END_BLACK, Card.NONE, now, ended,
                END_TITLE_START, false, 0.0);
        if (now < totalDuration(arrivalDuration)) return state(Stage.BACKROOMS_CARD, Card.BACKROOMS, now,
                ended - END_TITLE_START, 5.676326333333334, false, 0.0);
        // FINISHED is the only frame with controls unlocked. Its zero stageDuration makes
        // progress() return 1.0.
        return new Frame(Stage.FINISHED, Card.NONE, now, 0.0, 0.0, true, false, 0.0);
    }

    /** Event bits for cues crossed in (previous, now]; rejects backwards or non-finite intervals. */
    public static int eventsBetween(double previous, double now, double arrivalDuration) {
        validArrival(arrivalDuration);
        if (!Double.isFinite(previous) || !Double.isFinite(now) || now < previous) {
            throw new IllegalArgumentException("Invalid cinematic interval");
        }
        int mask = 0;
        // Because crossing 0 needs previous < 0, INTRO_STARTED fires only when the clock starts
        // from a negative value.
        if (crossed(previous, now, 0.0)) mask |= INTRO_STARTED;
        if (crossed(previous, now, INTRO_DURATION)) mask |= ARRIVAL_STARTED;
        if (crossed(previous, now, INTRO_DURATION + arrivalDuration)) mask |= END_STARTED;
        // A single large step can set several bits at once. For example, previous 0 to now 100
        // with arrival 30 sets ARRIVAL_STARTED, END_STARTED and COMPLETE.
        if (crossed(previous, now, totalDuration(arrivalDuration))) mask |= COMPLETE;
        return mask;
    }

    public static double totalDuration(double arrivalDuration) {
        validArrival(arrivalDuration);
        return INTRO_DURATION + arrivalDuration + END_DURATION;
    }

    /**
     * The half-open interval (previous, now] lets back-to-back intervals report each cue exactly
     * once.
     */
    private static boolean crossed(double previous, double now, double cue) { return previous < cue && now >= cue; }

    private static Frame state(Stage stage, Card card, double elapsed, double local, double duration,
                               boolean world, double tracking) {
        return new Frame(stage, card, elapsed, local, duration, world, true, tracking);
    }

    private static void validArrival(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0.0 || seconds > 900.0) {
            throw new IllegalArgumentException("Arrival duration must be in (0,900]");
        }
    }

    /**
     * The tracking effect is strong during 0.30–1.67, weaker during 8.5–9.2 (in the second black
     * stage), and otherwise a faint 0.025 floor.
     */
    private static double tracking(double t) {
        if (t >= 0.30 && t < 1.67) return 0.75;
        if (t >= 8.5 && t < 9.2) return 0.45;
        return 0.025;
    }
}

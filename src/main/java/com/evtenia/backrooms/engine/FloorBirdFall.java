/*
 * Tracks a single fall animation that starts when a live player enters a box around the bird. The
 * start time is kept as game time, and phase and elapsed are derived from it. State can be
 * replaced by an authoritative copy or rebuilt from a saved elapsed value.
 */
package com.evtenia.backrooms.engine;

import java.util.Objects;

/** Lifecycle of the one-shot floor bird fall. */
public final class FloorBirdFall {
    public static final double X = -112.50;
    public static final double Y = -2.1692525154352187;
    public static final double Z = 57.00;
    public static final double YAW = 3.501592653589793;
    public static final double DURATION = 1.75;

    public enum Phase { WAITING, FALLING, RESTING }

    /**
     * The compact constructor rejects non-finite start times or ones beyond ±1e12, and this check
     * applies to every State.
     */
    public record State(boolean started, double startedAt) {
        public State {
            if (!Double.isFinite(startedAt) || Math.abs(startedAt) > 1.0e12) {
                throw new IllegalArgumentException("Invalid bird clock");
            }
        }
    }

    private State state = new State(false, 0.0);

    public State state() { return state; }

    /** Starts the fall once, when the player is alive and within range of the bird. */
    public boolean observe(boolean imported, double x, double y, double z, double health, double gameTime) {
        // Once started, observe never restarts the fall. Dead players and invalid clocks are
        // ignored.
        if (state.started() || !imported || !Double.isFinite(health) || health <= 0.0
                || !Double.isFinite(gameTime) || gameTime < 0.0) {
            return false;
        }
        // The trigger box is x in [-116.8, -108.2] and z in [50.4, 61.0], with feet within 0.40 of
        // Y.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(y - Y) > 0.40 || x < -116.8 || x > -108.2
                || z < 50.4 || z > 61.0) {
            return false;
        }
        state = new State(true, gameTime);
        return true;
    }

    /**
     * Any received state replaces the local one outright, including un-starting a fall.
     */
    public void apply(State authoritative) { state = Objects.requireNonNull(authoritative); }

    public Phase phase(double gameTime) {
        // A clock earlier than the start time reports WAITING, even though state.started() is
        // true.
        if (!state.started() || gameTime < state.startedAt()) return Phase.WAITING;
        return elapsed(gameTime) < DURATION ? Phase.FALLING : Phase.RESTING;
    }

    /** Negative means no fall has started; otherwise clamped to the animation duration. */
    public double elapsed(double gameTime) {
        if (!state.started()) return -1.0;
        // Elapsed time is clamped to [0, DURATION], so RESTING begins once it reaches 1.75.
        return Math.max(0.0, Math.min(DURATION, gameTime - state.startedAt()));
    }

    public void restoreElapsed(double elapsed, double gameTime) {
        if (!Double.isFinite(elapsed) || elapsed < -1.0 || elapsed > DURATION || !Double.isFinite(gameTime)) {
            throw new IllegalArgumentException("Invalid saved bird state");
        }
        // This inverts elapsed(). For example, elapsed 0.5 at gameTime 100 gives startedAt 99.5,
        // and any negative elapsed restores the not-started state.
        state = elapsed < 0.0 ? new State(false, 0.0) : new State(true, gameTime - elapsed);
    }
}

package com.evtenia.backrooms.engine;

/**
 * Requires holding the skip key for SECONDS while the cinematic is active
 * before it can be skipped; releasing resets the progress.
 */
public final class CinematicSkipHold {
    public static final double SECONDS = 1.50;

    private double held;
    private boolean completed;

    public double progress() {
        return Math.min(1.0, held / SECONDS);
    }

    public boolean update(boolean down, boolean active, double dt) {
        // Completion latches with no reset, so the skip fires only once per instance.
        if (completed) return false;
        if (!down || !active) {
            held = 0.0;
            return false;
        }
        if (Double.isFinite(dt) && dt > 0.0) {
            // Each update adds at most 0.10 s, so a long stall can't skip on its own; at least 15
            // held updates are needed.
            held += Math.min(0.10, dt);
        }
        // The tolerance keeps fifteen 0.10 steps counting as 1.50 despite rounding.
        if (held + 1.0e-9 < SECONDS) return false;
        held = SECONDS;
        completed = true;
        return true;
    }
}

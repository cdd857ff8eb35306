package com.evtenia.backrooms.engine;

/** Arrival music playback is disabled; it never starts. */
public final class ArrivalPlaybackPolicy {
    private ArrivalPlaybackPolicy() {}

    /**
     * Every argument is ignored; callers always get false.
     */
    public static boolean shouldStart(boolean initialized, boolean alreadyStarted, WorldEntryPolicy.Contact cause) {
        return false;
    }
}

// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.audio.Channel: one playing audio source. The stand-in
// has no audio device, so a channel is only a play clock: it runs from play() while not paused.
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean playing, paused, stopped;
    private long startedAt, pausedAt, pausedTotal;

    /** Starts the clock (the source begins to play). */
    public synchronized void play() {
        if (playing || stopped) return;
        playing = true;
        startedAt = System.nanoTime();
        if (paused) pausedAt = startedAt;
    }

    /** pause */
    public synchronized void m_83677_() {
        if (stopped || paused) return;
        paused = true;
        pausedAt = System.nanoTime();
    }

    /** unpause */
    public synchronized void m_83678_() {
        if (!paused) return;
        paused = false;
        if (playing) pausedTotal += System.nanoTime() - pausedAt;
    }

    /** stop */
    public synchronized void m_83679_() { stopped = true; }

    /** stopped */
    public synchronized boolean m_83683_() { return stopped; }

    /** Nanoseconds played so far: the time since play() less the time spent paused. */
    public synchronized long playedNanos() {
        if (!playing) return 0L;
        long now = paused ? pausedAt : System.nanoTime();
        return now - startedAt - pausedTotal;
    }
}

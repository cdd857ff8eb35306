// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.audio.Channel: one playing audio source.
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean paused, stopped;

    /** pause */
    public void m_83677_() { if (!stopped) paused = true; }

    /** unpause */
    public void m_83678_() { paused = false; }

    /** stop */
    public void m_83679_() { stopped = true; paused = false; }

    public boolean paused() { return paused; }

    /** stopped */
    public boolean m_83683_() { return stopped; }
}

// Stand-in for Minecraft 1.20.1's MusicManager: the background music. The stand-in has no vanilla music,
// so nothing is ever chosen; tick still runs each client tick (the mod's mixin hooks it).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final SoundManager sounds;
    private SoundInstance currentMusic;

    public MusicManager(SoundManager sounds) { this.sounds = sounds; }

    /** tick: forgets music that has finished. */
    public void m_120183_() {
        if (currentMusic != null && !sounds.m_120403_(currentMusic)) currentMusic = null;
    }

    /** stopPlaying */
    public void m_120186_() {
        if (currentMusic != null) {
            sounds.m_120399_(currentMusic);
            currentMusic = null;
        }
    }
}

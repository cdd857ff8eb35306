// Stand-in for Minecraft 1.20.1's MusicManager: the background music. Its one track is the (silent)
// minecraft:music.menu, started again whenever none plays; tick runs each client tick (the mod's mixin
// hooks it).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class MusicManager {
    private final SoundManager sounds;
    private SoundInstance currentMusic;

    public MusicManager(SoundManager sounds) { this.sounds = sounds; }

    /** tick: forgets music that has finished and starts the menu music when none plays. */
    public void m_120183_() {
        if (currentMusic != null && !sounds.m_120403_(currentMusic)) currentMusic = null;
        if (currentMusic == null) {
            currentMusic = new AbstractSoundInstance(SoundEvent.m_262824_(new ResourceLocation("minecraft", "music.menu")),
                    SoundSource.MUSIC, RandomSource.m_216327_()) {};
            sounds.m_120367_(currentMusic);
        }
    }

    /** stopPlaying */
    public void m_120186_() {
        if (currentMusic != null) {
            sounds.m_120399_(currentMusic);
            currentMusic = null;
        }
    }
}

// Stand-in for Minecraft 1.20.1's SoundInstance (with Forge's getStream hook).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import java.util.concurrent.CompletableFuture;

public interface SoundInstance {
    /** getLocation */
    ResourceLocation m_7904_();
    /** getSource */
    SoundSource m_8070_();
    /** isLooping */
    boolean m_7775_();
    /** getVolume */
    float m_7769_();
    /** canStartSilent */
    default boolean m_7784_() { return false; }

    /** Forge: opens the stream of a streamed sound. */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        return buffers.m_120204_(sound.m_119790_(), looping);
    }

    enum Attenuation { NONE, LINEAR }
}

// Stand-in for Minecraft 1.20.1's SoundBufferLibrary: opens sound files as streams. The stand-in has no
// audio decoder yet, so every stream request completes exceptionally.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import java.util.concurrent.CompletableFuture;

public class SoundBufferLibrary {
    private final ResourceManager resources;

    public SoundBufferLibrary(ResourceManager resources) { this.resources = resources; }

    /** getStream */
    public CompletableFuture<AudioStream> m_120204_(ResourceLocation location, boolean looping) {
        return CompletableFuture.failedFuture(new java.io.IOException("No audio decoder in the stand-in host: " + location));
    }
}

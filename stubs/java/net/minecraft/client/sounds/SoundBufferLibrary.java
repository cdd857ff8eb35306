// Stand-in for Minecraft 1.20.1's SoundBufferLibrary: opens sound files (assets/<ns>/sounds/<path>.ogg) as
// decoded streams, on the background executor. The stand-in keeps no decoded buffers, only each file's length.
package net.minecraft.client.sounds;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

public class SoundBufferLibrary {
    private final ResourceManager resources;
    private final Map<ResourceLocation, Double> lengths = new ConcurrentHashMap<>();

    public SoundBufferLibrary(ResourceManager resources) { this.resources = resources; }

    /** getStream: the file decoded as PCM; a looping stream starts over at its end. */
    public CompletableFuture<AudioStream> m_120204_(ResourceLocation location, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return open(location, looping);
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }, Util.m_183991_());
    }

    private OggAudioStream open(ResourceLocation location, boolean looping) throws IOException {
        try (InputStream input = resources.m_215595_(location)) {
            return new OggAudioStream(input, looping);
        }
    }

    /** The decoded length of a file in seconds (what a non-streamed sound plays for). */
    public double length(ResourceLocation location) throws IOException {
        try {
            return lengths.computeIfAbsent(location, key -> {
                try (OggAudioStream stream = open(key, false)) {
                    return stream.lengthSeconds();
                } catch (IOException error) {
                    throw new UncheckedIOException(error);
                }
            });
        } catch (UncheckedIOException error) {
            throw error.getCause();
        }
    }
}

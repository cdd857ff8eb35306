/*
 * Checks CinematicAudioStream.seek, wrapped around the cinematic end track decoded from the
 * classpath. It must drop exactly the bytes of the frames before the offset and nothing more. It
 * must fail with an IOException when the offset lies past the end of the track. The drain helper
 * measures what each stream still has to give.
 */
package com.evtenia.backrooms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;

import org.junit.jupiter.api.Test;

class CinematicAudioStreamTest {
    private static final ResourceLocation END = new ResourceLocation("backrooms", "sounds/cinematic_end.ogg");
    private final SoundBufferLibrary buffers = new SoundBufferLibrary(
            new ClasspathResourceManager(CinematicAudioStreamTest.class.getClassLoader()));

    /**
     * Reads chunks of up to size bytes and adds up their lengths until a read returns null or an
     * empty buffer.
     */
    private static long drain(AudioStream stream, int size) throws IOException {
        long total = 0;
        for (ByteBuffer data; (data = stream.m_7118_(size)) != null && data.hasRemaining(); ) total += data.remaining();
        return total;
    }

    @Test
    void seekedTrackPlaysFromTheOffset() throws Exception {
        long whole;
        // The unseeked track's full byte count is the reference the seeked stream is measured
        // against.
        try (AudioStream full = buffers.m_120204_(END, false).get()) { whole = drain(full, 4096); }
        try (CinematicAudioStream seeked = CinematicAudioStream.seek(buffers.m_120204_(END, false).get(), 2.5, () -> false)) {
            int frame = seeked.m_6206_().getFrameSize();
            // The skip is whole frames: floor(2.5 × frameRate) × frameSize. For instance, 48 000
            // frames per second with 4-byte frames gives 120 000 × 4 = 480 000 bytes.
            long skipped = (long) Math.floor(2.5 * seeked.m_6206_().getFrameRate()) * frame;
            ByteBuffer first = seeked.m_7118_(1000 * frame);
            // A request for 1000 frames right after the seek is filled completely, not cut short.
            assertEquals(1000 * frame, first.remaining());
            // The first read plus everything left must equal the whole track minus the skipped
            // bytes, so no frame is lost or repeated.
            assertEquals(whole - skipped, first.remaining() + drain(seeked, 4096));
        }
        // The end track is 6.943 s long, so an offset past it cannot be reached.
        IOException late = assertThrows(IOException.class,
                () -> CinematicAudioStream.seek(buffers.m_120204_(END, false).get(), 7.5, () -> false));
        // The offset of 7.5 s lies past the track's end, so seek must fail with this message.
        assertTrue(late.getMessage().contains("ended before its offset"));
    }
}

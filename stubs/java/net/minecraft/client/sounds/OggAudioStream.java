// Stand-in for Minecraft 1.20.1's OggAudioStream (and LoopingAudioStream when looping): an Ogg Vorbis file
// decoded with LWJGL's stb_vorbis into 16-bit little-endian signed PCM.
package net.minecraft.client.sounds;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import javax.sound.sampled.AudioFormat;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class OggAudioStream implements AudioStream {
    private final ByteBuffer encoded;
    private final boolean looping;
    private final AudioFormat format;
    private final int channels;
    private long handle;

    public OggAudioStream(InputStream input, boolean looping) throws IOException {
        byte[] bytes = input.readAllBytes();
        this.encoded = MemoryUtil.memAlloc(Math.max(1, bytes.length));
        encoded.put(bytes).flip();
        this.looping = looping;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
            if (handle == MemoryUtil.NULL) {
                MemoryUtil.memFree(encoded);
                throw new IOException("Failed to read Ogg Vorbis data (stb_vorbis error " + error.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            format = new AudioFormat(info.sample_rate(), 16, channels, true, false);
        }
    }

    /** getFormat */
    @Override public AudioFormat m_6206_() { return format; }

    /** Length of the whole file in seconds. */
    public synchronized double lengthSeconds() throws IOException {
        if (handle == MemoryUtil.NULL) throw new IOException("Audio stream closed");
        return STBVorbis.stb_vorbis_stream_length_in_samples(handle) / (double) format.getSampleRate();
    }

    /** read: up to size bytes of whole PCM frames; empty at the end (never, while looping). */
    @Override public synchronized ByteBuffer m_7118_(int size) throws IOException {
        if (handle == MemoryUtil.NULL) throw new IOException("Audio stream closed");
        int frames = Math.max(1, size / (channels * 2));
        ByteBuffer out = BufferUtils.createByteBuffer(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        int filled = 0;
        boolean restarted = false;
        while (filled < frames) {
            out.position(filled * channels * 2);
            int got = STBVorbis.stb_vorbis_get_samples_short_interleaved(handle, channels, out.asShortBuffer());
            if (got > 0) { filled += got; restarted = false; continue; }
            // At the end a looping stream starts over (once per empty read, so an empty file cannot spin).
            if (!looping || restarted || !STBVorbis.stb_vorbis_seek_start(handle)) break;
            restarted = true;
        }
        out.position(0).limit(filled * channels * 2);
        return out;
    }

    @Override public synchronized void close() {
        if (handle == MemoryUtil.NULL) return;
        STBVorbis.stb_vorbis_close(handle);
        handle = MemoryUtil.NULL;
        MemoryUtil.memFree(encoded);
    }
}

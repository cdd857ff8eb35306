/*
 * seek runs on the calling thread: it reads and discards bytes up to the offset, checks the cancel
 * flag before each read, and closes the source on any failure. The stream it returns serves any
 * leftover bytes first, joined with fresh source data, through m_7118_. claimed is set once the
 * format or data is asked for, and abandonIfUnclaimed acts only before that; afterwards reads
 * return null rather than throwing. Every instance method synchronizes on the stream.
 */
package com.evtenia.backrooms.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * AudioStream wrapper that starts at a byte-exact offset: the leftover
 * remainder of the seek is served once, then reads delegate to the source.
 * A stream that was never read from can be abandoned.
 */
public final class CinematicAudioStream implements AudioStream {
    private static final int SEEK_BYTES = 64 * 1024;
    private final AudioStream source;
    private final AudioFormat format;
    private ByteBuffer pending;
    private boolean closed;
    private boolean claimed;
    private boolean abandoned;

    private CinematicAudioStream(AudioStream source, ByteBuffer pending) {
        this.source = source;
        this.format = source.m_6206_();
        this.pending = pending;
    }

    public static CinematicAudioStream seek(AudioStream source, double seconds,
                                            BooleanSupplier cancelled) throws IOException {
        try {
            AudioFormat format = source.m_6206_();
            int frameBytes = format.getFrameSize();
            // Offsets must lie between 0 and 15 minutes, and the format must have a positive frame
            // size and rate.
            if (!Double.isFinite(seconds) || seconds < 0.0d || seconds > 15.0d * 60.0d
                    || frameBytes <= 0 || !Float.isFinite(format.getFrameRate())
                    || format.getFrameRate() <= 0.0f) {
                throw new IOException("Invalid cinematic audio offset");
            }
            // Whole sample frames only, so channels stay aligned. For example, 2.5 s at 44100
            // frames/s with 4-byte frames gives floor(110250) × 4 = 441000 bytes.
            long remaining = (long) Math.floor(seconds * format.getFrameRate()) * frameBytes;
            ByteBuffer remainder = null;
            while (remaining > 0L) {
                if (cancelled.getAsBoolean()) throw new IOException("Cinematic audio cancelled");
                // Each read asks for at most 64 KiB. Only the final read can return more than is
                // left to skip, and its tail is kept as remainder.
                ByteBuffer data = source.m_7118_((int) Math.min(SEEK_BYTES, remaining));
                if (data == null || !data.hasRemaining()) {
                    throw new IOException("Cinematic audio ended before its offset");
                }
                int discard = (int) Math.min(remaining, data.remaining());
                data.position(data.position() + discard);
                remaining -= discard;
                if (data.hasRemaining()) remainder = data;
            }
            if (cancelled.getAsBoolean()) throw new IOException("Cinematic audio cancelled");
            return new CinematicAudioStream(source, remainder);
        } catch (IOException | RuntimeException | Error failure) {
            try { source.close(); } catch (IOException ignored) {}
            throw failure;
        }
    }

    @Override
    public synchronized AudioFormat m_6206_() {
        // Asking only for the format already counts as a claim, so abandonIfUnclaimed no longer
        // closes the stream.
        claimed = true;
        return format;
    }

    @Override
    public synchronized ByteBuffer m_7118_(int requested) throws IOException {
        claimed = true;
        // After abandonment a read returns null instead of throwing.
        if (abandoned) return null;
        if (closed) throw new IOException("Cinematic audio closed");
        if (pending == null) return source.m_7118_(requested);
        if (requested <= 0 || requested > 4 * 1024 * 1024) {
            throw new IOException("Invalid cinematic audio read size");
        }
        // If 1000 bytes are pending and 4096 are requested, 1000 come from pending and 3096 more
        // are read from the source. If 10000 are pending, 4096 come from pending, the source is
        // not read, and 5904 stay pending.
        int prefix = Math.min(requested, pending.remaining());
        ByteBuffer next = prefix < requested ? source.m_7118_(requested - prefix) : null;
        ByteBuffer result = BufferUtils.createByteBuffer(prefix + (next == null ? 0 : next.remaining()));
        int limit = pending.limit();
        // Narrowing the limit copies only the prefix; the limit is then restored so pending keeps
        // its remaining bytes.
        pending.limit(pending.position() + prefix);
        result.put(pending);
        pending.limit(limit);
        if (!pending.hasRemaining()) pending = null;
        if (next != null) result.put(next);
        return result.flip();
    }

    public synchronized void abandonIfUnclaimed() throws IOException {
        if (!claimed) {
            abandoned = true;
            close();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Repeated calls do nothing; the source is closed only once.
        if (closed) return;
        closed = true;
        pending = null;
        source.close();
    }
}

/*
 * read takes one whole chunk into memory and requires its exact length and lowercase SHA-256 hex
 * digest. It then checks a big-endian header of seven ints against the expected values, followed
 * by an index of offset/length pairs at eight bytes per frame. Frames must follow the index back
 * to back, each starting and ending with JPEG markers, and the last must end at the final byte.
 * The Chunk record keeps the array and index, and jpeg maps an absolute frame number onto them.
 */
package com.evtenia.backrooms.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Reader for chunks of the bundled opening video. Each frame is an individual
 * JPEG, so any frame can be decoded without its neighbours.
 */
public final class CinematicMovieData {
    public static final int MAGIC = 0x42564331; // BVC1
    public static final int VERSION = 1;
    /**
     * Limits the array that read allocates up front from the expected length.
     */
    public static final int MAX_CHUNK_BYTES = 96 * 1024 * 1024;
    public static final int MAX_FRAME_BYTES = 8 * 1024 * 1024;
    private CinematicMovieData() {}

    /** A parsed chunk; {@link #jpeg} returns read-only views without copying. */
    public record Chunk(int width, int height, int fps, int first, int count,
                        byte[] bytes, int[] offsets, int[] lengths) {
        public ByteBuffer jpeg(int frame) {
            // Frame numbers are absolute: with first = 240, frame 250 is entry 10. The view starts
            // at position 0 and shares the chunk's bytes.
            int index = frame - first;
            if (index < 0 || index >= count) throw new IndexOutOfBoundsException("Movie frame outside chunk");
            return ByteBuffer.wrap(bytes, offsets[index], lengths[index]).slice().asReadOnlyBuffer();
        }
    }

    public static Chunk read(InputStream input,
                             int expectedBytes,
                             String sha256,
                             int expectedWidth,
                             int expectedHeight,
                             int expectedFps,
                             int expectedFirst,
                             int expectedFrames) throws IOException {
        // The limits are checked before the byte array is allocated.
        if (expectedBytes < 28 || expectedBytes > MAX_CHUNK_BYTES
                || expectedFrames < 1 || expectedFrames > 240
                || expectedWidth < 16 || expectedHeight < 16
                || expectedWidth > 1920 || expectedHeight > 1080
                || expectedFps < 1 || expectedFps > 60 || expectedFirst < 0) {
            throw new IOException("Invalid movie chunk limits");
        }
        byte[] bytes = new byte[expectedBytes];
        // readFully fails on a short stream, and any further byte means the resource is longer
        // than expected.
        new DataInputStream(input).readFully(bytes);
        if (input.read() != -1) throw new IOException("Movie chunk length mismatch");
        try {
            // HexFormat.of() produces lowercase hex, which matches the [0-9a-f] digests the
            // manifest requires.
            String actual = HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            if (!actual.equals(sha256)) throw new IOException("Movie chunk checksum mismatch");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }

        ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        // The header order is magic, version, width, height, fps, first frame and frame count:
        // seven 4-byte ints, 28 bytes in all.
        if (data.getInt() != MAGIC || data.getInt() != VERSION
                || data.getInt() != expectedWidth || data.getInt() != expectedHeight
                || data.getInt() != expectedFps || data.getInt() != expectedFirst
                || data.getInt() != expectedFrames) {
            throw new IOException("Movie chunk header mismatch");
        }
        // The index follows the header; for example, 240 frames put the first JPEG at 28 + 1920 =
        // 1948.
        int header = 28 + expectedFrames * 8;
        if (header > bytes.length) throw new IOException("Truncated movie frame index");
        int[] offsets = new int[expectedFrames];
        int[] lengths = new int[expectedFrames];
        int end = header;
        for (int i = 0; i < expectedFrames; i++) {
            offsets[i] = data.getInt();
            lengths[i] = data.getInt();
            // Each frame must start exactly where the previous one ended, and be long enough for
            // its two-byte start and end markers. The long sum keeps offset plus length from
            // overflowing.
            if (offsets[i] != end || lengths[i] < 4 || lengths[i] > MAX_FRAME_BYTES
                    || (long) offsets[i] + lengths[i] > bytes.length) {
                throw new IOException("Invalid movie frame offset");
            }
            end = offsets[i] + lengths[i];
            if ((bytes[offsets[i]] & 0xff) != 0xff || (bytes[offsets[i] + 1] & 0xff) != 0xd8
                    || (bytes[end - 2] & 0xff) != 0xff || (bytes[end - 1] & 0xff) != 0xd9) {
                throw new IOException("Invalid movie JPEG markers");
            }
        }
        // Any bytes left after the last frame are rejected.
        if (end != bytes.length) throw new IOException("Unindexed movie data");
        return new Chunk(expectedWidth, expectedHeight, expectedFps, expectedFirst,
                expectedFrames, bytes, offsets, lengths);
    }
}

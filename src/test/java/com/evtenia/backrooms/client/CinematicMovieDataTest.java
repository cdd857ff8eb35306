/*
 * Builds BVC1 chunks in memory from generated 16×16 grey JPEGs and passes them to
 * CinematicMovieData.read. Each chunk comes with its SHA-256 and the size, frame rate, first frame
 * and count it is expected to hold. The tests check that a frame comes back byte for byte by its
 * absolute frame number. They also check that a checksum mismatch and a frame without JPEG markers
 * are refused, each with its own message.
 */
package com.evtenia.backrooms.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CinematicMovieDataTest {
    /**
     * FIRST is the absolute number of the chunk's first frame. The read calls pass the same W, H,
     * FPS and FIRST that go into the header.
     */
    private static final int W = 16, H = 16, FPS = 24, FIRST = 240;

    private static byte[] jpeg(int gray) throws IOException {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // Multiplying by 0x010101 copies the grey into red, green and blue; 20 becomes 0x141414.
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) image.setRGB(x, y, gray * 0x010101);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A BVC1 chunk: seven big-endian header ints, an offset and length per frame, then the JPEGs. */
    private static byte[] chunk(byte[]... frames) {
        // Seven 4-byte header ints take 28 bytes, and each frame adds an 8-byte offset and length.
        // For two frames the JPEGs therefore start at byte 44.
        int size = 28 + frames.length * 8;
        for (byte[] frame : frames) size += frame.length;
        ByteBuffer data = ByteBuffer.allocate(size);
        data.putInt(CinematicMovieData.MAGIC).putInt(CinematicMovieData.VERSION).putInt(W).putInt(H)
                .putInt(FPS).putInt(FIRST).putInt(frames.length);
        // Offsets count from the start of the chunk, so the second frame starts at 44 plus the
        // length of the first.
        int offset = 28 + frames.length * 8;
        for (byte[] frame : frames) { data.putInt(offset).putInt(frame.length); offset += frame.length; }
        for (byte[] frame : frames) data.put(frame);
        // ByteBuffer.allocate sizes its backing array exactly, so array() returns the whole chunk
        // with no slack.
        return data.array();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() writes lowercase hex, and that is the form read is given to compare
        // against.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    void readsEachFrameOfAGeneratedChunk() throws Exception {
        byte[] dark = jpeg(20), light = jpeg(220);
        byte[] bytes = chunk(dark, light);
        CinematicMovieData.Chunk chunk = CinematicMovieData.read(new ByteArrayInputStream(bytes), bytes.length,
                sha256(bytes), W, H, FPS, FIRST, 2);
        // FIRST + 1 (241) is the second frame of the chunk, at index 1.
        ByteBuffer second = chunk.jpeg(FIRST + 1);
        byte[] copy = new byte[second.remaining()];
        second.get(copy);
        assertArrayEquals(light, copy);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(copy));
        assertEquals(W, decoded.getWidth());
        // JPEG is lossy, so the blue channel at the centre only has to be within 3 of 220.
        assertEquals(220, decoded.getRGB(8, 8) & 0xFF, 3);
        // With two frames stored, FIRST + 2 is past the end of the chunk.
        assertThrows(IndexOutOfBoundsException.class, () -> chunk.jpeg(FIRST + 2));
    }

    @Test
    void refusesACorruptChunk() throws Exception {
        byte[] bytes = chunk(jpeg(20), jpeg(220));
        String sha = sha256(bytes);
        // The checksum was taken before this byte was flipped, so read must fail on the hash.
        bytes[bytes.length - 40] ^= 0x5A;
        IOException corrupt = assertThrows(IOException.class, () -> CinematicMovieData.read(
                new ByteArrayInputStream(bytes), bytes.length, sha, W, H, FPS, FIRST, 2));
        assertEquals("Movie chunk checksum mismatch", corrupt.getMessage());
        // A chunk whose checksum matches but whose frame lost its JPEG end marker is refused too.
        byte[] cut = chunk(jpeg(20), new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 0});
        // The checksum is computed over cut itself, so the hash check passes and the failure has
        // to come from the second frame. That frame starts with FF D8 but does not end with FF D9.
        IOException markers = assertThrows(IOException.class, () -> CinematicMovieData.read(
                new ByteArrayInputStream(cut), cut.length, sha256(cut), W, H, FPS, FIRST, 2));
        assertEquals("Invalid movie JPEG markers", markers.getMessage());
    }
}

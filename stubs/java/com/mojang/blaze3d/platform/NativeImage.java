// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.NativeImage: an RGBA image in native memory
// that can be read from PNG bytes, uploaded to a GL texture and written out as a PNG.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private ByteBuffer pixels;

    /** A blank (transparent black) image. */
    public NativeImage(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.width = width; this.height = height;
        this.pixels = MemoryUtil.memCalloc(width * height * 4);
    }

    /** Decodes a PNG (or any image STB reads) into RGBA. */
    public static NativeImage read(InputStream input) throws IOException {
        byte[] bytes = input.readAllBytes();
        ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            encoded.put(bytes).flip();
            IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), c = stack.mallocInt(1);
            ByteBuffer decoded = STBImage.stbi_load_from_memory(encoded, w, h, c, 4);
            if (decoded == null) throw new IOException("Could not load image: " + STBImage.stbi_failure_reason());
            try {
                NativeImage image = new NativeImage(w.get(0), h.get(0));
                // A copy of the view, so the buffer stb freed below still starts at its own address.
                image.pixels.put(decoded.duplicate()).flip();
                return image;
            } finally {
                STBImage.stbi_image_free(decoded);
            }
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }

    /** Pixel as 0xAABBGGRR, the game's layout. */
    public int getPixelRGBA(int x, int y) { check(); return pixels.getInt((x + y * width) * 4); }
    public void setPixelRGBA(int x, int y, int abgr) { check(); pixels.putInt((x + y * width) * 4, abgr); }

    public ByteBuffer pixels() { check(); return pixels; }

    /** Uploads the whole image as level 0 of the bound texture's storage (RGBA8). */
    public void upload(int textureId) {
        check();
        TextureUtil.prepareImage(textureId, width, height);
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 1);
        GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, width, height, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4);
    }

    /** writeToFile: writes the image as a PNG. */
    public void m_85066_(Path path) throws IOException {
        check();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int abgr = pixels.getInt((x + y * width) * 4);
            int a = abgr >>> 24, b = abgr >> 16 & 255, g = abgr >> 8 & 255, r = abgr & 255;
            out.setRGB(x, y, a << 24 | r << 16 | g << 8 | b);
        }
        try (var stream = Files.newOutputStream(path)) {
            if (!ImageIO.write(out, "png", stream)) throw new IOException("No PNG writer");
        }
    }

    private void check() { if (pixels == null) throw new IllegalStateException("Image is not allocated."); }

    @Override public void close() {
        if (pixels != null) { MemoryUtil.memFree(pixels); pixels = null; }
    }
}

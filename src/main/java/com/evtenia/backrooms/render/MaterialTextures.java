/*
 * Builds three OpenGL 2D texture arrays, albedo, normal and roughness, each with one layer per
 * entry of NAMES in that order, from 1024 × 1024 PNG resources scaled to a chosen square size. The
 * constructor saves the pixel-unpack state, uploads all three arrays, and restores that state
 * whether or not uploading succeeded; if any array fails, those already made are deleted and the
 * exception is rethrown. bind attaches the arrays to texture units 2, 3 and 4, and close deletes
 * them once.
 */
package com.evtenia.backrooms.render;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

final class MaterialTextures implements AutoCloseable {
    // Saves the pixel unpack state, sets tightly packed uploads, and restores the saved state afterwards
    private static final class UnpackState {
        private static final int[] KEYS = {GL33C.GL_UNPACK_ALIGNMENT, GL33C.GL_UNPACK_ROW_LENGTH, GL33C.GL_UNPACK_IMAGE_HEIGHT,
                GL33C.GL_UNPACK_SKIP_PIXELS, GL33C.GL_UNPACK_SKIP_ROWS, GL33C.GL_UNPACK_SKIP_IMAGES,
                GL33C.GL_UNPACK_SWAP_BYTES, GL33C.GL_UNPACK_LSB_FIRST};
        private final int[] values = new int[KEYS.length];
        /**
         * Read when the object is built, so the saved state includes whatever pixel-unpack buffer
         * was bound before contiguous() runs.
         */
        private final int buffer = GL33C.glGetInteger(GL33C.GL_PIXEL_UNPACK_BUFFER_BINDING);

        UnpackState() { for (int i = 0; i < KEYS.length; i++) values[i] = GL33C.glGetInteger(KEYS[i]); }
        void contiguous() {
            // With no pixel-unpack buffer bound, the null and ByteBuffer data arguments of the
            // uploads refer to client memory rather than offsets into a buffer.
            GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, 0);
            // Alignment 4 and zero for every other key means rows are read back to back from the
            // buffer start; RGBA8 rows are always a multiple of 4 bytes, so no padding is
            // expected.
            for (int key : KEYS) GL33C.glPixelStorei(key, key == GL33C.GL_UNPACK_ALIGNMENT ? 4 : 0);
        }
        void restore() {
            for (int i = 0; i < KEYS.length; i++) GL33C.glPixelStorei(KEYS[i], values[i]);
            GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, buffer);
        }
    }

    final int albedo;
    final int normal;
    final int roughness;
    final int size;
    private boolean closed;
    static final String[] NAMES = {"wall", "carpet", "ceiling", "wood", "concrete", "stone", "tile", "ivory_vinyl"};

    MaterialTextures(int size) throws IOException {
        this.size = size;
        // Zero until each array succeeds; glDeleteTextures ignores 0, so the catch deletes only
        // finished arrays, while a failing array() has already deleted its own id.
        int albedo = 0;
        int normal = 0;
        int roughness = 0;
        UnpackState unpack = new UnpackState();
        try {
            unpack.contiguous();
            albedo = array("albedo");
            normal = array("normal");
            roughness = array("roughness");
        } catch (IOException | RuntimeException | Error failure) {
            GL33C.glDeleteTextures(albedo);
            GL33C.glDeleteTextures(normal);
            GL33C.glDeleteTextures(roughness);
            throw failure;
        } finally { unpack.restore(); }
        this.albedo = albedo;
        this.normal = normal;
        this.roughness = roughness;
    }

    private int array(String map) throws IOException {
        int id = GL33C.glGenTextures();
        try {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, id);
            // Allocates every layer at once with no data: size × size × 8 RGBA8 texels, so size
            // 512 needs 8 MiB for level 0.
            GL33C.glTexImage3D(GL33C.GL_TEXTURE_2D_ARRAY, 0, GL33C.GL_RGBA8, size, size, NAMES.length, 0, GL33C.GL_RGBA,
                    GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            checkUpload(map + " allocation");
            for (int i = 0; i < NAMES.length; i++) {
                ResourceLocation location = new ResourceLocation("backrooms", "textures/materials/" + NAMES[i] + "/" + map + ".png");
                BufferedImage source;
                try (InputStream input = Minecraft.m_91087_().m_91098_().m_215595_(location)) { source = ImageIO.read(input); }
                // Sources must be exactly 1024 × 1024 whatever size is; a null from ImageIO.read
                // also ends here as an IOException.
                if (source == null || source.getWidth() != 1024 || source.getHeight() != 1024)
                    throw new IOException("Invalid material " + NAMES[i] + "/" + map);
                if (size != 1024) {
                    // Drawn into TYPE_INT_RGB, so any source alpha is dropped; a size above 1024
                    // upscales the same way.
                    BufferedImage resized = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics = resized.createGraphics();
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics.drawImage(source, 0, 0, size, size, null);
                    graphics.dispose();
                    source = resized;
                }
                int[] pixels = source.getRGB(0, 0, size, size, null, 0, size);
                ByteBuffer data = BufferUtils.createByteBuffer(size * size * 4);
            // Bytes go out as R, G, B with alpha forced to 255, so the unscaled 1024 path discards
            // source alpha too; size 512 fills 1,048,576 bytes per layer.
            for (int pixel : pixels) data.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) 0xff);
                data.flip();
                GL33C.glTexSubImage3D(GL33C.GL_TEXTURE_2D_ARRAY, 0, 0, 0, i, size, size, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, data);
                checkUpload(NAMES[i] + "/" + map);
            }
            // Mipmaps are generated once, after all eight layers hold their final pixels.
            GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D_ARRAY);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR_MIPMAP_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_REPEAT);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_REPEAT);
            // Anisotropy is 2 for downscaled sets and 8 at full size, and never more than the
            // driver maximum. Mesa's llvmpipe gets none: its anisotropic filter visits every texel
            // under a pixel's footprint without bound, in every world draw (props without a layer
            // too), so a thin prop triangle or a wall seen edge-on held a frame for seconds to minutes.
            if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic && !GL33C.glGetString(GL33C.GL_RENDERER).contains("llvmpipe")) GL33C.glTexParameterf(GL33C.GL_TEXTURE_2D_ARRAY,
                    EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(size < 1024 ? 2f : 8f,
                    GL33C.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT)));
            checkUpload(map + " mipmaps/filtering");
            return id;
        } catch (IOException | RuntimeException | Error failure) { GL33C.glDeleteTextures(id); throw failure; }
    }

    private static void checkUpload(String operation) throws IOException {
        // glGetError returns one recorded error; any code other than GL_NO_ERROR becomes an
        // IOException naming the step and the code in hex.
        int error = GL33C.glGetError();
        if (error != GL33C.GL_NO_ERROR) throw new IOException("Material texture " + operation
                + " failed: OpenGL error 0x" + Integer.toHexString(error));
    }
    /**
     * Unit 0 is made active again at the end, so a later glBindTexture without glActiveTexture
     * lands there and not on the roughness array in unit 4.
     */
    void bind() { GL33C.glActiveTexture(GL33C.GL_TEXTURE2); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, albedo);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE3); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, normal);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE4); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, roughness);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
    }
    @Override public void close() {
        if (closed) return;
        closed = true;
        // The ids stay in the final fields after deletion; the closed flag keeps a second close
        // from deleting them again.
        GL33C.glDeleteTextures(albedo); GL33C.glDeleteTextures(normal); GL33C.glDeleteTextures(roughness);
    }
}

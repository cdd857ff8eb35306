// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.TextureUtil: texture id allocation and storage setup.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import org.lwjgl.opengl.GL33C;

public final class TextureUtil {
    private TextureUtil() {}

    public static int generateTextureId() { return GlStateManager._genTexture(); }

    public static void releaseTextureId(int id) { GlStateManager._deleteTexture(id); }

    /** Binds the texture and allocates RGBA8 storage of the given size, one level, clamped, nearest. */
    public static void prepareImage(int id, int width, int height) {
        RenderSystem.assertOnRenderThread();
        GlStateManager._bindTexture(id);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAX_LEVEL, 0);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_LOD, 0);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAX_LOD, 0);
        // Wrap and filter are set here, unlike Minecraft's prepareImage, which sets only level,
        // LOD and LOD-bias parameters.
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, width, height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
    }
}

// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.GlStateManager. The game caches GL state here;
// the stand-in passes straight to GL so raw GL calls from the mod can never leave it out of date.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import org.lwjgl.opengl.GL33C;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _bindTexture(int id) {
        RenderSystem.assertOnRenderThread();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
    }

    public static int _genTexture() { RenderSystem.assertOnRenderThread(); return GL33C.glGenTextures(); }

    public static void _deleteTexture(int id) { RenderSystem.assertOnRenderThread(); GL33C.glDeleteTextures(id); }
}

// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget: an off-screen framebuffer
// (colour texture + depth/stencil) that the game draws into and copies to the window each frame.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL33C;

public class RenderTarget {
    public int width, height;
    public int frameBufferId = -1, colorTextureId = -1, depthBufferId = -1;

    public RenderTarget(int width, int height) { resize(width, height); }

    public void resize(int width, int height) {
        destroyBuffers();
        this.width = Math.max(1, width); this.height = Math.max(1, height);
        colorTextureId = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, colorTextureId);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, this.width, this.height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        // Depth and stencil share one renderbuffer here, while Minecraft's RenderTarget keeps its
        // depth in a texture.
        depthBufferId = GL33C.glGenRenderbuffers();
        GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, depthBufferId);
        GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, GL33C.GL_DEPTH24_STENCIL8, this.width, this.height);
        GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, 0);
        frameBufferId = GL33C.glGenFramebuffers();
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frameBufferId);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, colorTextureId, 0);
        GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_STENCIL_ATTACHMENT, GL33C.GL_RENDERBUFFER, depthBufferId);
        int status = GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER);
        if (status != GL33C.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Main framebuffer incomplete: 0x" + Integer.toHexString(status));
    }

    /** Binds this framebuffer for drawing, optionally setting the viewport to its size. */
    public void bindWrite(boolean setViewport) {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL33C.glViewport(0, 0, width, height);
    }

    /** Copies the colour buffer to the window's default framebuffer. */
    public void blitToScreen(int screenWidth, int screenHeight) {
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, frameBufferId);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, 0);
        // Copies with glBlitFramebuffer, stretching to the given size with nearest filtering,
        // whereas Minecraft's blitToScreen draws a textured quad through its blit shader.
        GL33C.glBlitFramebuffer(0, 0, width, height, 0, 0, screenWidth, screenHeight, GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_NEAREST);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frameBufferId);
    }

    public void destroyBuffers() {
        if (frameBufferId != -1) GL33C.glDeleteFramebuffers(frameBufferId);
        if (colorTextureId != -1) GL33C.glDeleteTextures(colorTextureId);
        if (depthBufferId != -1) GL33C.glDeleteRenderbuffers(depthBufferId);
        frameBufferId = colorTextureId = depthBufferId = -1;
    }
}

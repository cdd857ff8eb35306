// Stand-in for Minecraft 1.20.1's net.minecraft.client.Screenshot: reads a render target's pixels into an image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import org.lwjgl.opengl.GL33C;

import java.nio.ByteBuffer;

public final class Screenshot {
    private Screenshot() {}

    /** takeScreenshot: the colour buffer of the target, top row first, fully opaque. */
    public static NativeImage m_92279_(RenderTarget target) {
        RenderSystem.assertOnRenderThread();
        int w = target.width, h = target.height;
        NativeImage image = new NativeImage(w, h);
        ByteBuffer pixels = image.pixels();
        int previous = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 1);
        GL33C.glReadPixels(0, 0, w, h, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, previous);
        // GL rows start at the bottom; the image starts at the top.
        for (int y = 0; y < h / 2; y++) for (int x = 0; x < w; x++) {
            int a = image.getPixelRGBA(x, y), b = image.getPixelRGBA(x, h - 1 - y);
            image.setPixelRGBA(x, y, b); image.setPixelRGBA(x, h - 1 - y, a);
        }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setPixelRGBA(x, y, image.getPixelRGBA(x, y) | 0xFF000000);
        return image;
    }
}

// Stand-in for Minecraft 1.20.1's AbstractTexture: a GL texture id, created on first use, with filter settings.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.server.packs.resources.ResourceManager;
import org.lwjgl.opengl.GL33C;

import java.io.IOException;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    /** setFilter: linear when blurred, mipmapped minification when asked. */
    public void m_117960_(boolean blur, boolean mipmap) {
        RenderSystem.assertOnRenderThread();
        this.blur = blur; this.mipmap = mipmap;
        int min = blur ? (mipmap ? GL33C.GL_LINEAR_MIPMAP_LINEAR : GL33C.GL_LINEAR) : (mipmap ? GL33C.GL_NEAREST_MIPMAP_LINEAR : GL33C.GL_NEAREST);
        GlStateManager._bindTexture(m_117963_());
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, min);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, blur ? GL33C.GL_LINEAR : GL33C.GL_NEAREST);
    }

    /** getId: the GL texture name, generated on first call. */
    public int m_117963_() {
        RenderSystem.assertOnRenderThread();
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }

    /** releaseId: deletes the GL texture; a later getId makes a new one. */
    public void m_117964_() {
        if (id != -1) {
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    /** load: fills the texture from the resources. */
    public abstract void m_6704_(ResourceManager resources) throws IOException;

    @Override public void close() {}
}

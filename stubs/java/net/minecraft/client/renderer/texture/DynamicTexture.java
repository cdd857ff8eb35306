// Stand-in for Minecraft 1.20.1's DynamicTexture: a texture built from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        pixels.upload(m_117963_());
    }

    @Override public void m_6704_(ResourceManager resources) {}

    @Override public void close() {
        if (pixels != null) { pixels.close(); pixels = null; }
        m_117964_();
    }
}

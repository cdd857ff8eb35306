// Stand-in for Minecraft 1.20.1's SimpleTexture: a texture loaded from one PNG resource.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads the PNG without the .mcmeta blur and clamp settings that Minecraft's SimpleTexture
 * applies.
 */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) { this.location = location; }

    @Override public void m_6704_(ResourceManager resources) throws IOException {
        try (InputStream input = resources.m_215595_(location); NativeImage image = NativeImage.read(input)) {
            image.upload(m_117963_());
        }
    }

    @Override public void close() { m_117964_(); }
}

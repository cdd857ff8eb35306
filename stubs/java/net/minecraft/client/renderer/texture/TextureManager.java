// Stand-in for Minecraft 1.20.1's TextureManager: textures by id, loaded from assets on first request; a
// texture that cannot load is replaced by the game's magenta/black "missing" texture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class TextureManager implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceLocation MISSING = new ResourceLocation("minecraft", "missingno");
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resources;
    private DynamicTexture missing;

    public TextureManager(ResourceManager resources) { this.resources = resources; }

    /** The 16x16 magenta and black checker the game shows for absent textures. */
    public AbstractTexture missingTexture() {
        if (missing == null) {
            NativeImage image = new NativeImage(16, 16);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
                image.setPixelRGBA(x, y, (x < 8) ^ (y < 8) ? 0xFFF800F8 : 0xFF000000);
            missing = new DynamicTexture(image);
        }
        return missing;
    }

    /** getTexture: the registered texture, or the PNG at assets/<ns>/<path> loaded now. */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            m_118495_(location, texture);
            texture = byPath.get(location);
        }
        return texture;
    }

    /** register: loads the texture and files it under the id, closing a different one it replaces. */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture loaded = load(location, texture);
        AbstractTexture old = byPath.put(location, loaded);
        if (old != null && old != loaded && old != missing) {
            old.close();
            old.m_117964_();
        }
    }

    private AbstractTexture load(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(resources);
            return texture;
        } catch (Exception error) {
            LOGGER.warn("Failed to load texture: {}", location, error instanceof java.io.FileNotFoundException ? null : error);
            texture.close();
            return missingTexture();
        }
    }

    /** release: forgets the id and frees its GL texture. */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null && texture != missing) {
            texture.close();
            texture.m_117964_();
        }
    }

    @Override public void close() {
        for (AbstractTexture texture : byPath.values()) if (texture != missing) { texture.close(); texture.m_117964_(); }
        byPath.clear();
        if (missing != null) { missing.close(); missing = null; }
    }
}

// Stand-in for the game's client resource manager: the only "pack" is the classpath (the mod jar and the
// stand-in's own resources), read as assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ClasspathResourceManager implements ResourceManager {
    private final ClassLoader loader;

    public ClasspathResourceManager(ClassLoader loader) { this.loader = loader; }

    public static String assetPath(ResourceLocation location) {
        return "assets/" + location.m_135827_() + "/" + location.m_135815_();
    }

    @Override public InputStream m_215595_(ResourceLocation location) throws IOException {
        InputStream input = loader.getResourceAsStream(assetPath(location));
        if (input == null) throw new FileNotFoundException(location.toString());
        return input;
    }
}

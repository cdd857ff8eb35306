// Stand-in for Minecraft 1.20.1's ResourceManager: resources are read from assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceManager {
    /** open: the resource's bytes; FileNotFoundException when no pack has it. */
    InputStream m_215595_(ResourceLocation location) throws IOException;
}

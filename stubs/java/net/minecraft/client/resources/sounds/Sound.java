// Stand-in for Minecraft 1.20.1's Sound: one sound file entry of sounds.json.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final boolean stream;

    public Sound(ResourceLocation location, boolean stream) { this.location = location; this.stream = stream; }

    /** getPath: sounds/<path>.ogg in the same namespace. */
    public ResourceLocation m_119790_() { return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg"); }

    /** shouldStream */
    public boolean m_119792_() { return stream; }
}

// Stand-in for Minecraft 1.20.1's WeighedSoundEvents: the sound files behind one sound event id (from sounds.json).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;

import java.util.List;

public class WeighedSoundEvents {
    private final List<Sound> sounds;

    public WeighedSoundEvents(List<Sound> sounds) { this.sounds = List.copyOf(sounds); }

    public List<Sound> sounds() { return sounds; }
}

/*
 * Runs AudioEngine against the sound manager of a real client, so the client has to be created
 * before the engine and closed after it. One update of a fresh Simulation must leave both
 * soundscape ids among the sounds the manager has playing. An unknown sound event played twice,
 * with a known one between, must reach the missing-sound callback exactly once. The playing helper
 * reads the manager's private map, because the test compares ids rather than sound objects.
 */
package com.evtenia.backrooms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.junit.jupiter.api.Test;

/** Needs a display (xvfb-run -a): the sound manager belongs to a running client. */
class AudioEngineTest {
    /** The ids of the sounds the game's sound manager has playing. */
    @SuppressWarnings("unchecked")
    private static List<String> playing(SoundManager sounds) throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if the manager has no field by this exact
        // name, and setAccessible is needed because the field is not public.
        Field field = SoundManager.class.getDeclaredField("playing");
        field.setAccessible(true);
        // Only keys for which m_120403_ returns true are kept, and each is turned into its id
        // string, such as "backrooms:fluorescent_hum".
        return ((Map<SoundInstance, ?>) field.get(sounds)).keySet().stream().filter(sounds::m_120403_).map(sound -> sound.m_7904_().toString()).toList();
    }

    @Test
    void soundscapeStartsAndAMissingSoundIsReportedOnce() throws Exception {
        Minecraft minecraft = Minecraft.create(Files.createTempDirectory("audio").toFile(), 320, 240);
        List<String> missing = new ArrayList<>();
        try (AudioEngine audio = new AudioEngine(missing::add)) {
            Simulation sim = new Simulation(new World());
            EngineConfig config = new EngineConfig();
            // A step of 0.05 s is one tick at 20 per second, which is enough for the soundscape to
            // start.
            audio.update(sim, config, 0.05);
            List<String> playing = playing(minecraft.m_91106_());
            assertTrue(playing.containsAll(List.of("backrooms:backrooms_ambient", "backrooms:fluorescent_hum")), "playing: " + playing);
            // The same event object is played twice so that the duplicate report can be checked.
            Simulation.Event unknown = new Simulation.Event("sound", "no_such_sound", "", sim.x, sim.y, sim.z, 1F);
            audio.play(unknown, sim, config);
            audio.play(new Simulation.Event("sound", "jump", "", sim.x, sim.y, sim.z, 1F), sim, config);
            audio.play(unknown, sim, config);
            audio.update(sim, config, 0.05);
            // The event was named "no_such_sound", yet the callback receives it with the
            // "backrooms:" namespace added.
            assertEquals(List.of("backrooms:no_such_sound"), missing);
        } finally {
            // The client is closed in finally so that a failed assertion does not leave its window
            // and sound system open.
            minecraft.close();
        }
    }
}

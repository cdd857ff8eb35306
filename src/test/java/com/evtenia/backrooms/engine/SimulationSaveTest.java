/*
 * Walks a Simulation for 40 ticks and sets its flashlight and health before saving it. A fresh
 * Simulation that loads the file must match it. The same file with one byte appended must then
 * fail to load with an IOException.
 */
package com.evtenia.backrooms.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulationSaveTest {
    @Test
    void progressSurvivesASaveAndLoad(@TempDir Path dir) throws IOException {
        Simulation played = new Simulation(new World());
        // Yaw π/2 with forward input for 40 ticks of 1/20 s is two seconds of walking.
        played.yaw = Math.PI / 2;
        for (int i = 0; i < 40; i++) played.update(1 / 20.0, new Simulation.Input(1, 0, false, false, false));
        played.flashlight = true;
        played.health = 61;
        // Checks that the player has moved off the spawn point, so the later equality checks
        // cannot pass just because both simulations sit at spawn.
        assertNotEquals(new World().spawnX, played.x, 1e-3);
        // The backrooms directory does not exist yet under the empty temp directory, so save has
        // to succeed on a new parent directory.
        Path file = dir.resolve("backrooms/progress.dat");
        played.save(file);

        Simulation resumed = new Simulation(new World());
        resumed.load(file);
        assertEquals(played.x, resumed.x, 1e-9);
        assertEquals(played.z, resumed.z, 1e-9);
        assertEquals(played.yaw, resumed.yaw, 1e-9);
        assertEquals(61, resumed.health, 1e-9);
        assertTrue(resumed.flashlight);

        // A single trailing byte must be enough to make the load fail.
        Files.write(file, new byte[] {1}, StandardOpenOption.APPEND);
        assertThrows(IOException.class, () -> new Simulation(new World()).load(file));
    }
}

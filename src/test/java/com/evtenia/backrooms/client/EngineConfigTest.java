/*
 * Creates one client for the whole class in a temporary game directory, where EngineConfig.load
 * reads config/backrooms-engine.json. One test clicks Settings and then Quality on an EngineScreen
 * and expects the saved quality to be one step higher, wrapping at 5. The other writes
 * out-of-range values and expects load to clamp them. The tests share the file, so the first reads
 * the current quality rather than assuming a default.
 */
package com.evtenia.backrooms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (xvfb-run -a): the config lives in a running client's game directory. */
class EngineConfigTest {
    @TempDir static Path gameDirectory;
    private static Minecraft minecraft;

    @BeforeAll static void context() { minecraft = Minecraft.create(gameDirectory.toFile(), 320, 180); }

    @AfterAll static void release() { minecraft.close(); }

    @Test void settingsScreenSavesWhatLoadsBack() {
        // The property is cleared in finally so that it does not reach later tests in the same
        // JVM.
        System.setProperty("backrooms.legacyMap", "true");
        try {
            EngineScreen screen = new EngineScreen(new TitleScreen());
            minecraft.m_91152_(screen);
            // The value is read before the clicks so that the expectation holds whatever an
            // earlier test saved; a quality of 4 wraps to 0.
            int quality = EngineConfig.load().quality;
            EngineScreenTest.click(screen, "Settings");
            EngineScreenTest.click(screen, "Quality");
            EngineConfig loaded = EngineConfig.load();
            assertEquals((quality + 1) % 5, loaded.quality);
            // Setting the screen to null closes it before the next test.
            minecraft.m_91152_(null);
        } finally {
            System.clearProperty("backrooms.legacyMap");
        }
    }

    @Test void loadClampsValuesOutOfRange() throws Exception {
        Path file = gameDirectory.resolve("config/backrooms-engine.json");
        Files.createDirectories(file.getParent());
        // The expected results are: quality 9 becomes 4, fpsLimit 45 becomes 0, fov 500 becomes
        // 105, sensitivity 0 becomes .03, volume -2 becomes 0 and brightness 9 becomes 1.8.
        Files.writeString(file, "{\"quality\":9,\"fpsLimit\":45,\"fov\":500,\"sensitivity\":0,\"volume\":-2,\"brightness\":9}");
        EngineConfig config = EngineConfig.load();
        assertEquals(4, config.quality);
        assertEquals(0, config.fpsLimit);
        assertEquals(105f, config.fov);
        assertEquals(.03f, config.sensitivity);
        assertEquals(0f, config.volume);
        assertEquals(1.8f, config.brightness);
    }
}

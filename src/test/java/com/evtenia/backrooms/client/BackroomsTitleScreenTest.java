package com.evtenia.backrooms.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.backrooms.Backrooms;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display (xvfb-run -a): the mod runs in a client with a window. */
class BackroomsTitleScreenTest {
    @TempDir Path gameDirectory;

    /** With -Dbackrooms.playtest=true the title screen, once it has run for a second, writes the ready marker. */
    @Test void aPlaytestMarksTheTitleReadyAfterASecond() throws Exception {
        System.setProperty("backrooms.playtest", "true");
        Minecraft minecraft = Minecraft.create(gameDirectory.toFile(), 320, 180);
        try {
            ModLoader.load(Backrooms.class, Dist.CLIENT);
            minecraft.m_91152_(new TitleScreen(true));
            assertTrue(minecraft.f_91080_ instanceof BackroomsTitleScreen);
            Path marker = gameDirectory.resolve("backrooms/playtest-ready.txt");
            for (int tick = 0; tick < 19; tick++) minecraft.tick();
            assertFalse(Files.exists(marker));
            minecraft.tick();
            assertTrue(Files.exists(marker));
        } finally {
            minecraft.close();
            System.clearProperty("backrooms.playtest");
        }
    }
}

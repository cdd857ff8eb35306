package com.evtenia.backrooms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Needs a display (xvfb-run -a): the screen builds the built-in world's renderer in a real window. */
class EngineScreenTest {
    @TempDir Path gameDirectory;

    /** Clicks the screen's button with this label, as the mouse would. */
    static void click(Screen screen, String label) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.m_6035_().getString().startsWith(label)) {
                assertTrue(screen.m_6375_(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0, 0));
                return;
            }
        }
        throw new AssertionError("No button \"" + label + "\"");
    }

    /** From the title: Enter the Backrooms loads the last session, F lights up, Esc pauses and saves it. */
    @Test void enterPlayAndPauseKeepsProgress() throws Exception {
        System.setProperty("backrooms.dev.directEntry", "true");
        System.setProperty("backrooms.legacyMap", "true");
        Minecraft minecraft = Minecraft.create(gameDirectory.toFile(), 320, 180);
        try {
            Path progress = gameDirectory.resolve("backrooms/progress.dat");
            Simulation previous = new Simulation(new World());
            previous.x = 69.0; previous.z = 58.5; previous.y = 1.0;
            previous.save(progress);
            EngineScreen screen = new EngineScreen(new TitleScreen());
            minecraft.m_91152_(screen);
            click(screen, "Enter the Backrooms");
            assertTrue(screen.children().isEmpty(), "play shows no menu");
            minecraft.renderFrame();
            screen.m_7933_(GLFW.GLFW_KEY_F, 0, 0);
            screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            click(screen, "Resume");
            screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            Simulation saved = new Simulation(new World());
            saved.load(progress);
            assertEquals(69.0, saved.x, 0.05);
            assertEquals(58.5, saved.z, 0.05);
            assertTrue(saved.flashlight, "the flashlight toggled in play is saved");
            minecraft.m_91152_(null);
        } finally {
            minecraft.close();
            System.clearProperty("backrooms.dev.directEntry");
            System.clearProperty("backrooms.legacyMap");
        }
    }
}

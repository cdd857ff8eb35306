package com.evtenia.backrooms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;
import com.evtenia.backrooms.engine.imported.BundledMapResources;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Needs a display (xvfb-run -a): the screen builds the built-in world's renderer in a real window. */
class EngineScreenTest {
    @TempDir Path gameDirectory;
    private Minecraft minecraft;

    @BeforeEach void start() {
        System.setProperty("backrooms.dev.directEntry", "true");
        System.setProperty("backrooms.legacyMap", "true");
        minecraft = Minecraft.create(gameDirectory.toFile(), 320, 180);
    }

    @AfterEach void stop() {
        minecraft.close();
        for (String flag : List.of("dev.directEntry", "legacyMap", "importedDirectory", "importedReview")) System.clearProperty("backrooms." + flag);
    }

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

    /** The title use of the screen, entered into play, one frame drawn. */
    private EngineScreen play() {
        EngineScreen screen = new EngineScreen(new TitleScreen());
        minecraft.m_91152_(screen);
        click(screen, "Enter the Backrooms");
        minecraft.renderFrame();
        return screen;
    }

    /** Mean of the red, green and blue of a picture. */
    private static double brightness(BufferedImage picture) {
        long sum = 0;
        for (int y = 0; y < picture.getHeight(); y++) for (int x = 0; x < picture.getWidth(); x++) {
            int rgb = picture.getRGB(x, y);
            sum += (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
        }
        return sum / (3.0 * picture.getWidth() * picture.getHeight());
    }

    /** From the title: Enter the Backrooms loads the last session, F lights up, Esc pauses and saves it. */
    @Test void enterPlayAndPauseKeepsProgress() throws Exception {
        Path progress = gameDirectory.resolve("backrooms/progress.dat");
        Simulation previous = new Simulation(new World());
        previous.x = 69.0; previous.z = 58.5; previous.y = 1.0;
        previous.save(progress);
        EngineScreen screen = play();
        assertTrue(screen.children().isEmpty(), "play shows no menu");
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
    }

    /** F2 in play saves a picture of the scene under backrooms/photos. */
    @Test void f2SavesAPhotoOfTheScene() throws Exception {
        EngineScreen screen = play();
        screen.m_7933_(GLFW.GLFW_KEY_F2, 0, 0);
        try (Stream<Path> photos = Files.list(gameDirectory.resolve("backrooms/photos"))) {
            List<Path> saved = photos.toList();
            assertEquals(1, saved.size());
            BufferedImage photo = ImageIO.read(saved.get(0).toFile());
            assertEquals(minecraft.m_91385_().width, photo.getWidth());
            assertTrue(brightness(photo) > 20, "the photo is dark");
        }
        minecraft.m_91152_(null);
    }

    /** Diagnostics sample play into the session's events.jsonl; F8 saves a report of the live state and a screenshot beside it. */
    @Test void f8SavesAReportAndTheSessionLogHoldsSamples() throws Exception {
        EngineScreen screen = play();
        Simulation standing = new Simulation(new World());
        // A sample record is written every 15 s of play; a frame counts for at most 2 s of it.
        for (int frame = 0; frame < 8; frame++) { Thread.sleep(2_050); minecraft.renderFrame(); }
        screen.m_7933_(GLFW.GLFW_KEY_F8, 0, 0);
        Path session;
        try (Stream<Path> sessions = Files.list(gameDirectory.resolve("backrooms/diagnostics"))) { session = sessions.findFirst().orElseThrow(); }
        JsonObject report = JsonParser.parseString(Files.readString(session.resolve("report-001.json"))).getAsJsonObject();
        JsonArray position = report.getAsJsonObject("state").getAsJsonArray("position");
        assertEquals(standing.x, position.get(0).getAsDouble(), 0.05);
        assertEquals(standing.z, position.get(2).getAsDouble(), 0.05);
        assertTrue(brightness(ImageIO.read(session.resolve("report-001.png").toFile())) > 20, "the screenshot is dark");
        assertTrue(Files.readAllLines(session.resolve("events.jsonl")).stream().anyMatch(line -> line.contains("\"type\":\"sample\"")));
        minecraft.m_91152_(null);
    }

    /** -Dbackrooms.importedDirectory opens a copy of the bundled map; one not ready for gameplay only with -Dbackrooms.importedReview. */
    @Test void aMapDirectoryOpensAndOneNotReadyOnlyForReview() throws Exception {
        System.clearProperty("backrooms.legacyMap");
        Path map = BundledMapResources.install(gameDirectory.resolve("copy"), false);
        System.setProperty("backrooms.importedDirectory", map.toString());
        assertTrue(mapOpens());
        Path collision = map.resolve("collision.json");
        Files.writeString(collision, Files.readString(collision).replace("\"ready_for_gameplay\":true", "\"ready_for_gameplay\":false"));
        assertFalse(mapOpens());
        System.setProperty("backrooms.importedReview", "true");
        assertTrue(mapOpens());
    }

    /**
     * Opens the title use of the screen and draws frames until the map directory opens (the menu offers entry)
     * or is refused (diagnostics record the failure).
     */
    private boolean mapOpens() throws Exception {
        long failures = mapFailures();
        EngineScreen screen = new EngineScreen(new TitleScreen());
        minecraft.m_91152_(screen);
        try {
            for (int frame = 0; frame < 2_000; frame++) {
                minecraft.renderFrame();
                if (screen.children().stream().anyMatch(c -> c instanceof AbstractWidget w && w.m_6035_().getString().equals("Enter the Backrooms"))) return true;
                if (mapFailures() > failures) return false;
                Thread.sleep(5);
            }
            throw new AssertionError("The map neither opened nor failed");
        } finally {
            minecraft.m_91152_(null);
        }
    }

    /** How many failures to open a map the diagnostics logs record. */
    private long mapFailures() throws Exception {
        try (Stream<Path> files = Files.walk(gameDirectory)) {
            long count = 0;
            for (Path log : files.filter(p -> p.endsWith("events.jsonl")).toList())
                count += Files.readAllLines(log).stream().filter(line -> line.contains("exception_imported_initialization")).count();
            return count;
        }
    }
}

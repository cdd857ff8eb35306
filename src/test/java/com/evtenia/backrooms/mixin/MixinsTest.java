/*
 * Checks that the mixins listed in backrooms.mixins.json change the game as intended: the frame
 * limit under an EngineScreen, how a button is drawn, no music under the Backrooms title, and no
 * toasts over the EngineScreen. One game is created in start through GameClassLoader and shared by
 * every test, then closed in stop. Because its classes come only from that loader, every type is
 * looked up through type and every method is reached through call by name and argument count.
 * Tests that install a screen through f_91080_ set it back to null in a finally block, so the next
 * test finds no screen. Drawing checks clear the main target to black, draw, then read single
 * pixels back with glReadPixels.
 */
package com.evtenia.backrooms.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraftforge.fml.loading.GameClassLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

/**
 * Needs a display (xvfb-run). The mixins only exist in classes loaded through GameClassLoader, so the
 * game is driven by reflection on the classes that loader gives.
 */
class MixinsTest {
    /**
     * JUnit creates this directory once for the class; the shared game uses it as its game
     * directory.
     */
    @TempDir static Path gameDirectory;
    /**
     * Loader that applies the mixins; every game class a test touches has to come from it.
     */
    private static ClassLoader game;
    /**
     * The one game instance, held as Object because its class is only known through the game
     * loader.
     */
    private static Object minecraft;

    @BeforeAll static void start() throws Exception {
        game = GameClassLoader.withMixins("backrooms.mixins.json");
        // Code that resolves classes or resources through the thread's context loader then uses
        // the game loader; stop puts the test's own loader back.
        Thread.currentThread().setContextClassLoader(game);
        // The static create(File, int, int) builds the game at 320 x 180 in the temporary
        // directory.
        minecraft = type("net.minecraft.client.Minecraft").getMethod("create", File.class, int.class, int.class)
                .invoke(null, gameDirectory.toFile(), 320, 180);
    }

    @AfterAll static void stop() throws Exception {
        // The game is closed before the context loader is restored, while its classes can still
        // resolve through it.
        call(minecraft, "close");
        Thread.currentThread().setContextClassLoader(MixinsTest.class.getClassLoader());
    }

    @Test void engineScreenSetsTheFrameLimit() throws Exception {
        // With no screen set, m_91275_ gives 120; once an EngineScreen is set it must give the
        // screen's own frameLimit instead.
        assertEquals(120, call(minecraft, "m_91275_"));
        Object screen = type("com.evtenia.backrooms.client.EngineScreen")
                .getConstructor(type("net.minecraft.client.gui.screens.Screen")).newInstance((Object) null);
        minecraft.getClass().getField("f_91080_").set(minecraft, screen);
        try {
            assertEquals(call(screen, "frameLimit"), call(minecraft, "m_91275_"));
        } finally {
            // Putting f_91080_ back to null in finally keeps a failed assertion from leaving the
            // screen in place for later tests.
            minecraft.getClass().getField("f_91080_").set(minecraft, null);
        }
    }

    @Test void buttonIsDrawnByBackroomsUi() throws Exception {
        Class<?> onPress = type("net.minecraft.client.gui.components.Button$OnPress");
        // The press handler is a proxy that does nothing and returns null; the test only draws the
        // button.
        Object action = Proxy.newProxyInstance(game, new Class<?>[] {onPress}, (proxy, method, args) -> null);
        Class<?> component = type("net.minecraft.network.chat.Component");
        Object message = component.getMethod("m_237113_", String.class).invoke(null, "Play");
        Object builder = type("net.minecraft.client.gui.components.Button").getMethod("m_253074_", component, onPress).invoke(null, message, action);
        // The arguments 10, 10, 200, 40 are the button's x, y, width and height that the sampling
        // arithmetic below relies on.
        Object button = call(call(builder, "m_252987_", 10, 10, 200, 40), "m_253136_");
        Object target = call(minecraft, "m_91385_");
        call(target, "bindWrite", true);
        // Clearing the main target to opaque black means every colour read back comes from the
        // button alone.
        GL33C.glClearColor(0F, 0F, 0F, 1F);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT);
        Object graphics = type("net.minecraft.client.gui.GuiGraphics").getConstructor(minecraft.getClass()).newInstance(minecraft);
        call(button, "m_88315_", graphics, -1, -1, 0F);

        // Gui point (30, 20) is inside the button, clear of its label. BackroomsUi.panel stretches the
        // region (16, 350, 1504x330) of the 1536x1024 ink sheet over the button grown by 2 on each side.
        int scale = (int) call(call(minecraft, "m_91268_"), "guiScale");
        int height = (int) target.getClass().getField("height").get(target);
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        // GL counts rows from the bottom, so gui y 20 becomes row height - 1 - 20 * scale, and gui
        // x 30 becomes column 30 * scale.
        GL33C.glReadPixels(30 * scale, height - 1 - 20 * scale, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
        BufferedImage sheet = ImageIO.read(game.getResource("assets/backrooms/textures/gui/horror_ink_button.png"));
        // The grown button starts at gui (8, 8) and is 204 x 44, so gui (30, 20) lies 22 across
        // and 12 down; in integer division that gives sheet x 16 + 22 * 1504 / 204 = 178 and y 350
        // + 12 * 330 / 44 = 440.
        int ink = sheet.getRGB(16 + (30 - 8) * 1504 / 204, 350 + (20 - 8) * 330 / 44);
        // Drawn over black, a blended texel shows as its colour times its alpha, which is what
        // expected computes from the ARGB sample.
        float alpha = (ink >>> 24) / 255F;
        for (int channel = 0; channel < 3; channel++) {
            // Channels 0, 1 and 2 shift by 16, 8 and 0, so red, green and blue of the ARGB int
            // line up with the RGBA bytes read back; each may differ by up to 3.
            int expected = Math.round((ink >> (16 - 8 * channel) & 255) * alpha);
            int drawn = pixel.get(channel) & 255;
            assertTrue(Math.abs(expected - drawn) <= 3, "channel " + channel + ": drawn " + drawn + ", ink " + expected);
        }
    }

    @Test void vanillaMusicDoesNotStartUnderTheBackroomsTitle() throws Exception {
        // The title screen is built with its no-argument constructor and installed before one game
        // tick; after that tick, no sound may be playing.
        Object title = type("com.evtenia.backrooms.client.BackroomsTitleScreen").getConstructor().newInstance();
        minecraft.getClass().getField("f_91080_").set(minecraft, title);
        try {
            call(minecraft, "tick");
            assertEquals(List.of(), playing());
        } finally {
            minecraft.getClass().getField("f_91080_").set(minecraft, null);
        }
    }

    @Test void toastsAreNotDrawnOverTheEngineScreen() throws Exception {
        Field field = minecraft.getClass().getDeclaredField("toasts");
        field.setAccessible(true);
        Object toasts = field.get(minecraft);
        // Queues a toast with a title and a text on the toast object read from the private toasts
        // field.
        call(toasts, "show", "Movement", "Use W, A, S and D to move");
        Object screen = type("com.evtenia.backrooms.client.EngineScreen")
                .getConstructor(type("net.minecraft.client.gui.screens.Screen")).newInstance((Object) null);
        try {
            minecraft.getClass().getField("f_91080_").set(minecraft, screen);
            // The same queued toast is drawn twice: over the EngineScreen the corner pixel must
            // stay black, and with no screen its red must be 0x20.
            assertEquals(0, toastRed(toasts), "a toast is drawn over the EngineScreen");
            minecraft.getClass().getField("f_91080_").set(minecraft, null);
            assertEquals(0x20, toastRed(toasts), "the toast is drawn elsewhere");
        } finally {
            minecraft.getClass().getField("f_91080_").set(minecraft, null);
        }
    }

    /** Clears the game's target, draws the toasts and reads the red of the top right corner. */
    private static int toastRed(Object toasts) throws Exception {
        Object target = call(minecraft, "m_91385_");
        call(target, "bindWrite", true);
        GL33C.glClearColor(0F, 0F, 0F, 1F);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT);
        // m_94920_ draws the toasts with a new GuiGraphics onto the freshly cleared target.
        call(toasts, "m_94920_", type("net.minecraft.client.gui.GuiGraphics").getConstructor(minecraft.getClass()).newInstance(minecraft));
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        int width = (int) target.getClass().getField("width").get(target), height = (int) target.getClass().getField("height").get(target);
        // In GL coordinates, (width - 2, height - 2) is two pixels in from the top right corner;
        // only the red byte of that pixel is returned.
        GL33C.glReadPixels(width - 2, height - 2, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
        return pixel.get(0) & 255;
    }

    /** The ids of the sounds the game's sound manager has playing. */
    private static List<String> playing() throws Exception {
        // The object m_91106_ returns holds a private map named playing, which is read directly.
        Object sounds = call(minecraft, "m_91106_");
        Field field = sounds.getClass().getDeclaredField("playing");
        field.setAccessible(true);
        List<String> ids = new ArrayList<>();
        // A key counts only when m_120403_ returns true for it, and its id is the string form of
        // what m_7904_ returns.
        for (Object sound : ((Map<?, ?>) field.get(sounds)).keySet()) if ((boolean) call(sounds, "m_120403_", sound)) ids.add(call(sound, "m_7904_").toString());
        return ids;
    }

    /**
     * Passing true runs static initialisers inside the game loader, so the classes returned are
     * the ones that carry the mixins.
     */
    private static Class<?> type(String name) throws ClassNotFoundException { return Class.forName(name, true, game); }

    /** Calls the method of that name and argument count, declared on the object's class or a superclass. */
    private static Object call(Object on, String name, Object... args) throws Exception {
        // Walks from the runtime class up through its superclasses and invokes the first declared
        // method with a matching name and argument count; getDeclaredMethods lists methods in no
        // set order, so the name and count must select a single method.
        for (Class<?> type = on.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    // setAccessible lets private and package-private methods be invoked as well.
                    method.setAccessible(true);
                    return method.invoke(on, args);
                }
            }
        }
        // Reached only when no class in the chain declares a method with that name and argument
        // count.
        throw new NoSuchMethodException(name);
    }
}

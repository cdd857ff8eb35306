/*
 * Plays the arrival cinematic for one opening token in a full-screen screen, then tells
 * WorldEntryBridge that it finished. Setup happens on the first m_7856_ call, and each render
 * advances the cinematic by the real nanoseconds elapsed. finish runs only once, whether the
 * cinematic ends, loading or playback throws, or m_7861_ is called.
 */
package com.evtenia.backrooms.client;

import com.evtenia.backrooms.engine.CinematicSkipHold;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Plays the arrival cinematic of a world opening. */
public final class WorldOpeningScreen extends Screen {
    private final UUID token;
    private final CinematicSkipHold skip = new CinematicSkipHold();
    private ArrivalCinematic cinema;
    private EngineConfig config;
    /**
     * System.nanoTime of the previous frame, first set when the cinematic is prepared.
     */
    private long last;
    private boolean paused, finished;
    private boolean auditHeld;

    public WorldOpeningScreen(UUID token) {
        super(Component.m_237113_("Backrooms"));
        this.token = token;
    }

    @Override protected void m_7856_() {
        KeyMapping.m_90847_();
        // Returns after a first successful setup or after finishing, so later calls don't reload.
        // A failure during load or prepare still reports the opening as finished through finish.
        if (cinema != null || finished) return;
        try {
            config = EngineConfig.load();
            if (!config.detected) config.detect();
            f_96541_.m_91397_().m_120186_();
            cinema = new ArrivalCinematic(config.volume);
            cinema.prepare(config); last = System.nanoTime();
        } catch (Exception error) {
            System.err.println("[Backrooms] Opening could not load: " + error); finish();
        }
    }

    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_6913_() { return false; }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Every key is consumed. Only Escape acts here, toggling pause; K is polled directly
        // during rendering.
        if (key == GLFW.GLFW_KEY_ESCAPE) paused = !paused;
        return true;
    }

    @Override public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY,
            float partialTick) {
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xFF000000);
        if (finished || cinema == null) return;
        long now = System.nanoTime();
        // Clamped at 0 so that a non-increasing clock never runs playback backwards; 16,666,667 ns
        // gives about 0.0167 s.
        double dt = Math.max(0.0, (now - last) * 1.0e-9);
        last = now;
        boolean focused = f_96541_.m_91302_() || RuntimeReview.flag("backrooms.multiplayerAudit");
        // Playback holds while paused, or while m_91302_ is false unless the multiplayerAudit flag
        // is set.
        boolean held = paused || !focused;
        try {
            boolean keyboard = GLFW.glfwGetKey(f_96541_.m_91268_().m_85439_(), GLFW.GLFW_KEY_K) == GLFW.GLFW_PRESS;
            // skip.update gets K or the audit hold, plus !held; a true result skips the cinematic.
            if (skip.update(keyboard || auditHeld, !held, dt)) cinema.skip();
            cinema.advance(dt, held);
            // A finished cinematic is closed and reported before anything else is drawn.
            if (cinema.finished()) { finish(); return; }
            guiGraphics.m_280262_();
            cinema.render(config, 1.0f);
            cinema.draw(guiGraphics, this.f_96543_, this.f_96544_);
            if (held) {
                guiGraphics.m_280137_(f_96547_, "Paused \u2014 Esc to resume",
                        this.f_96543_ / 2, this.f_96544_ / 2, 0xFFECE7D7);
            }
            drawSkip(guiGraphics);
        } catch (Exception error) {
            System.err.println("[Backrooms] Opening playback: " + error); finish();
        }
    }

    private void drawSkip(GuiGraphics guiGraphics) {
        String label = "Hold K to skip";
        int centerX = this.f_96543_ - 22, centerY = this.f_96544_ - 22, radius = 9;
        guiGraphics.m_280056_(f_96547_, label, centerX - 18 - f_96547_.m_92895_(label),
                centerY - 4, 0xFFE9E6D8, true);
        // The ring has 64 dots, starting at the top and stepping pi/32 clockwise on screen; a
        // progress of 0.5 lights the first 32.
        int progress = (int)(skip.progress() * 64.0);
        for (int i = 0; i < 64; i++) {
            double angle = -Math.PI / 2.0 + i * Math.PI / 32.0;
            int x = centerX + (int)Math.round(Math.cos(angle) * radius);
            int y = centerY + (int)Math.round(Math.sin(angle) * radius);
            int color = i < progress ? 0xFFF3EEDB : 0x807C7B70;
            guiGraphics.m_280509_(x - 1, y - 1, x + 1, y + 1, color);
        }
    }

    private void finish() {
        // The guard makes closing and notifying happen once, even when the end of playback and
        // m_7861_ both call this.
        if (finished) return;
        finished = true;
        if (cinema != null) { cinema.close(); cinema = null; }
        KeyMapping.m_90847_();
        WorldEntryBridge.openingFinished(token);
    }

    @Override public void m_7861_() { finish(); }
    double elapsed() { return cinema == null ? -1.0 : cinema.elapsed(); }
    double skipProgress() { return skip.progress(); }
    void auditHold(boolean held) {
        if (RuntimeReview.flag("backrooms.multiplayerAudit")) auditHeld = held;
    }
}

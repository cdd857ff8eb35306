/*
 * Runs a standalone 3D game inside a Minecraft screen: each call to m_88315_ advances a
 * Simulation, feeds its events to an AudioEngine, draws the scene with an EngineRenderer or an
 * ArrivalCinematic, then draws the HUD or menu on top. The screen opens in one of three ways: the
 * full title menu, a settings-only menu, or a world journey from WorldEntryBridge. A journey
 * starts in PLAY, and movement, respawn, sprint taps and quitting go through the bridge instead of
 * the local sim. m_7856_ either starts a background imported-map load, which stays in LOADING
 * until finishImportedLoading and the renderer's uploads complete, or builds the legacy World at
 * once. The Mode value decides which buttons, overlays, input handling and audio apply, and most
 * switches go through mode(...), which saves whenever PLAY is left.
 */
package com.evtenia.backrooms.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.evtenia.backrooms.engine.CinematicSkipHold;
import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;
import com.evtenia.backrooms.engine.imported.BundledMapResources;
import com.evtenia.backrooms.engine.imported.ImportedMap;
import com.evtenia.backrooms.engine.net.SharedSessionSnapshot;
import com.evtenia.backrooms.render.EngineRenderer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

public final class EngineScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Screen parent;
    /**
     * Non-null only when the screen was opened through fromWorld; it is fixed for the screen's
     * lifetime and decides, throughout, whether actions go to WorldEntryBridge or to the local
     * sim.
     */
    private final WorldEntryBridge.Journey worldJourney;
    /**
     * When true, the welcome menu leaves out "Enter the Backrooms" and "New session", so only
     * settings, credits and return remain.
     */
    private final boolean titleSettingsOnly;
    private EngineConfig config;
    private World world;
    private Simulation sim;
    private EngineRenderer renderer;
    private ImportedMap importedMap;
    /**
     * Holds the background import until finishImportedLoading joins it. It is nulled after the
     * join or a failure, and m_7861_ closes any map that finishes loading after the screen has
     * closed.
     */
    private CompletableFuture<ImportedMap> mapLoading;
    private boolean importedReview;
    private AudioEngine audio;
    private ArrivalCinematic arrivalCinematic;
    private EngineDiagnostics diagnostics;
    /**
     * A nanoTime deadline, so GL errors are polled at most once per second in m_88315_.
     */
    private long diagnosticsPoll;
    private String diagnosticToast = "", error = "";
    private long diagnosticToastUntil;
    /**
     * A nanoTime deadline that limits bugReport to one report per second.
     */
    private long nextManualReport;
    /**
     * settingsReturn records which mode opened SETTINGS. Back and Escape return to it, and it also
     * decides whether menu music and the drifting menu camera keep running while settings are
     * shown.
     */
    private Mode mode = Mode.WELCOME, settingsReturn = Mode.WELCOME;
    /**
     * lastNanos is reset whenever the mode changes, so time spent in menus does not reach the next
     * frame's step; started anchors the smoke frame-time phase and is reset when the scene becomes
     * ready.
     */
    private long lastNanos, lastFpsNanos = System.nanoTime(), started = System.nanoTime();
    private long explorationStageStarted, explorationReadySince;
    /**
     * NaN means the movement smoke run has not started; every use is guarded with Double.isFinite.
     */
    private double movementStarted = Double.NaN, movementNextCapture, movementDistance;
    private final List<Map<String, Object>> movementFrames = new ArrayList<>();
    private final List<Map<String, Object>> cinematicFrames = new ArrayList<>();
    private int cinematicShot;
    private long cinematicPauseStarted;
    private double cinematicPauseElapsed;
    private boolean cinematicPauseVerified;
    /**
     * A new holder is created for each cinematic, so skip progress never carries over from an
     * earlier one.
     */
    private CinematicSkipHold cinematicSkip = new CinematicSkipHold();
    /**
     * Acts as a held K key for the skip check, but it can only be set while the multiplayerAudit
     * property is true.
     */
    private boolean auditSkipHeld;
    private List<double[]> reportedGapPoses;
    private double encounterReapproachMeters;
    /**
     * saveClock adds up play time for the 30-second autosave; performanceClock and
     * performanceFrames form the 3-second window used to adjust adaptiveScale.
     */
    private double cursorX, cursorY, saveClock, performanceClock, performanceFrames;
    /**
     * sprintHeld keeps the shift state from the previous frame, so a sprint tap fires only on the
     * press edge and not for every frame the key is held.
     */
    private boolean mouseKnown, closed, photo, cameraEquipped, sprintHeld;
    private EditBox commandInput;
    /**
     * The character typed by the key that opened the prompt; m_5534_ swallows it once so it does
     * not appear twice.
     */
    private char commandOpeningChar;
    private long commandFeedbackUntil;
    private float cameraRaise, cameraZoom;
    private double presentationTime;
    /**
     * -1 makes the first tapeOverlay call format the clock text, whatever the time is.
     */
    private long tapeClockSecond = -1L;
    private String tapeClockText = "0:00:00";
    private Consumer<GuiGraphics> sceneReview;
    /**
     * smokeStage -1 means no staged smoke step is active; m_7856_ resets started only in that
     * case.
     */
    private int frames, fps, smokeStage = -1;
    /**
     * Render-resolution factor kept between .65 and 1 by the adaptive logic, and put back to 1
     * whenever quality, hardware detection or the adaptive setting changes.
     */
    private float adaptiveScale = 1f;

    private String toast = "";
    /**
     * Compared against sim.time in seconds, unlike diagnosticToastUntil, which is a nanoTime
     * deadline.
     */
    private double toastUntil = 8;
    private final List<String> smokeLog = new ArrayList<>();
    private final List<Double> smokeFrameTimes = new ArrayList<>();
    private final List<Map<String, Object>> encounterSamples = new ArrayList<>();
    private final List<Map<String, Object>> encounterEvents = new ArrayList<>();
    private final List<Map<String, Object>> encounterMotion = new ArrayList<>();
    private int encounterTurningIntervals, encounterShot;
    private static final int AMBER = 0xFFE5C87B, CREAM = 0xFFE5E2CF, MUTED = 0xFF9C9D91;
    private static final ResourceLocation MENU_TITLE =
            new ResourceLocation("backrooms", "textures/gui/menu_title.png");
    private enum Mode { LOADING, WELCOME, PLAY, PAUSE, SETTINGS, CREDITS, MAP, DEAD, ERROR }

    /**
     * settingsOnly is true unless one of the three development properties is set. A normal open
     * therefore shows a menu without "Enter the Backrooms"; for example, with
     * backrooms.playtest=true the full menu appears.
     */
    public EngineScreen(Screen parent) {
        this(parent, null, !RuntimeReview.flag("backrooms.smoke")
                && !Boolean.getBoolean("backrooms.playtest")
                && !Boolean.getBoolean("backrooms.dev.directEntry"));
    }

    /**
     * A journey starts in PLAY, but m_7856_ replaces that with LOADING when it begins an
     * imported-map load.
     */
    private EngineScreen(Screen parent, WorldEntryBridge.Journey journey, boolean settingsOnly) {
        super(Component.m_237113_("Backrooms: Everything Must Go"));
        this.parent = parent;
        worldJourney = journey;
        titleSettingsOnly = settingsOnly;
        if (journey != null) mode = Mode.PLAY;
    }

    public static EngineScreen settings(Screen parent) {
        return new EngineScreen(parent, null, true);
    }

    /**
     * requireNonNull makes sure every screen built here has a journey, so enteredFromWorld returns
     * true for it.
     */
    static EngineScreen fromWorld(WorldEntryBridge.Journey journey) {
        return new EngineScreen(null, Objects.requireNonNull(journey), false);
    }

    public boolean enteredFromWorld() {
        return worldJourney != null;
    }

    public String entryCause() {
        return worldJourney == null ? "" : worldJourney.cause();
    }

    public SharedSessionSnapshot sharedSnapshot() {
        return worldJourney == null ? null : worldJourney.snapshot();
    }

    public UUID localParticipant() {
        return f_96541_.f_91074_ == null ? null : f_96541_.f_91074_.m_20148_();
    }

    public boolean resumedWorldJourney() {
        return worldJourney != null && worldJourney.resumed();
    }

    /**
     * Returns -1.0 when no cinematic is running, so callers can tell that case apart from a
     * cinematic at time zero.
     */
    public double cinematicElapsed() {
        return cinemaActive() ? arrivalCinematic.elapsed() : -1.0;
    }

    double cinematicSkipProgress() {
        return cinematicSkip.progress();
    }

    /**
     * Ignored unless the multiplayerAudit system property is true, so normal play cannot skip
     * through this path.
     */
    void auditSkipHeld(boolean held) {
        if (Boolean.getBoolean("backrooms.multiplayerAudit")) auditSkipHeld = held;
    }

    public void entryCinemaFinished() {
        if (worldJourney != null) WorldEntryBridge.cinemaFinished(worldJourney);
    }

    private boolean cinemaActive() {
        return arrivalCinematic != null && !arrivalCinematic.finished();
    }

    private boolean worldAudioAllowed() {
        return !cinemaActive();
    }

    /**
     * Does nothing if a cinematic already exists. If prepare fails, the cinematic is closed and
     * cleared before the IllegalStateException is thrown, so the caller at the loading transition
     * can report ERROR without leaving a half-built cinematic behind. World audio is paused, and
     * shift is sampled so that a key already held does not count as a fresh sprint tap when play
     * resumes.
     */
    private void beginArrivalCinematic() {
        if (arrivalCinematic != null) return;
        arrivalCinematic = new ArrivalCinematic(config.volume);
        cinematicSkip = new CinematicSkipHold();
        try { arrivalCinematic.prepare(config); }
        catch (Exception ex) {
            arrivalCinematic.close();
            arrivalCinematic = null;
            throw new IllegalStateException("Opening set could not load", ex);
        }
        lastNanos = System.nanoTime();
        if (audio != null) audio.setPaused(true);
        if (RuntimeReview.flag("backrooms.smoke.cinematicOnly")) sim.setEncountersEnabled(false);
        mouseKnown = false;
        sprintHeld = key(GLFW.GLFW_KEY_LEFT_SHIFT);
    }

    /**
     * Called every frame with the unclamped rawDt, so a long hitch moves the cinematic forward by
     * the full elapsed time. Skipping needs PLAY mode, no open command prompt, and either
     * f_96541_.m_91302_() or the audit property. When the cinematic finishes, it is closed, the
     * renderer's cinematic camera is cleared, audio resumes, shift is resynced and the bridge is
     * told; until then world audio stays paused.
     */
    private void advanceArrivalCinematic(double dt) {
        if (arrivalCinematic == null) return;
        arrivalCinematic.volume(config.volume);
        boolean stillAudit = RuntimeReview.flag("backrooms.smoke")
                && RuntimeReview.flag("backrooms.smoke.cinematicStills");
        boolean canSkip = mode == Mode.PLAY && commandInput == null
                && (f_96541_.m_91302_() || Boolean.getBoolean("backrooms.multiplayerAudit"));
        if (cinematicSkip.update(key(GLFW.GLFW_KEY_K) || auditSkipHeld, canSkip, dt)) arrivalCinematic.skip();
        // Still-frame smoke audits pass 0 so the cinematic holds one frame; Math.max keeps a
        // negative step from running it backwards. The second argument is true whenever a menu is
        // open.
        arrivalCinematic.advance(stillAudit ? 0.0 : Math.max(0.0, dt), mode != Mode.PLAY);
        if (arrivalCinematic.finished()) {
            arrivalCinematic.close();
            arrivalCinematic = null;
            renderer.cinematicCamera(null);
            if (audio != null) audio.setPaused(false);
            mouseKnown = false;
            sprintHeld = key(GLFW.GLFW_KEY_LEFT_SHIFT);
            entryCinemaFinished();
        } else if (audio != null) audio.setPaused(true);
    }

    /**
     * A journey that is not yet ready is cancelled; one that is ready quits to title through the
     * bridge, which receives the current sim.
     */
    void abortWorldJourney() {
        if (worldJourney != null) {
            if (!worldJourney.ready()) WorldEntryBridge.cancelEntry(worldJourney);
            else WorldEntryBridge.quitToTitle(worldJourney, sim);
        }
    }

    /**
     * Config and world setup run only on the first call, while config is still null; later calls
     * only reapply vsync, rebuild buttons and reset cursor capture and timing. Diagnostics are
     * created outside smoke runs, or in the polishOnly and explorationOnly smoke variants.
     */
    @Override protected void m_7856_() {
        if (config == null) {
            config = EngineConfig.load();
            if (!config.detected) config.detect();
            if (!RuntimeReview.flag("backrooms.smoke") || RuntimeReview.flag("backrooms.smoke.polishOnly")
                    || RuntimeReview.flag("backrooms.smoke.explorationOnly")) {
                diagnostics = new EngineDiagnostics(f_96541_.f_91069_.toPath(), Map.of(
                        "minecraft", "1.20.1",
                        "mod", "Backrooms: Everything Must Go",
                        "java", System.getProperty("java.version"),
                        "gpu", Objects.toString(config.hardware, "unknown"),
                        "build_sha256", System.getProperty("backrooms.buildhash", "unknown")));
            }
            importedReview = Boolean.getBoolean("backrooms.importedReview");
            // The imported map is used when review is requested, or when bundled resources exist
            // and legacyMap is not set. That path returns early with the cursor released, because
            // the world, sim and renderer are only built once loading finishes.
            if (importedReview || (!Boolean.getBoolean("backrooms.legacyMap")
                    && BundledMapResources.available())) {
                startImportedLoading();
                GLFW.glfwSwapInterval(config.vsync ? 1 : 0);
                buttons();
                captureCursor(false);
                lastNanos = System.nanoTime();
                return;
            }
            // Legacy path: builds the world and sim at once, starting with yaw 2.5.
            world = new World(); sim = new Simulation(world); sim.yaw = 2.5;
            // A save is loaded only outside smoke runs. If loading fails, the fresh sim is kept
            // and a toast reports it.
            try { if (!RuntimeReview.flag("backrooms.smoke") && Files.exists(savePath())) sim.load(savePath()); }
            catch (Exception ex) { toast = "Previous session could not be loaded."; System.err.println("[Backrooms] Save load: " + ex); }
            // If either constructor throws, whatever was already built is closed and nulled, so
            // ERROR mode holds no half-initialised renderer or audio.
            try { renderer = new EngineRenderer(world, config); audio = new AudioEngine(this::recordMissingSound); }
            catch (Exception ex) { recordFailure("initialization", ex);
                if (renderer != null) { renderer.close(); renderer = null; }
                if (audio != null) { audio.close(); audio = null; }
                error = ex.toString(); mode = Mode.ERROR; ex.printStackTrace(); }
            // Smoke runs replace the sim with a fresh one and turn encounters on only in
            // encounterOnly, where quality is fixed and the player and Clark are placed at fixed
            // positions. The later yaw assignment, Math.PI, is the one that stays.
            if (RuntimeReview.flag("backrooms.smoke") && renderer != null) {
                mode = Mode.PLAY; sim = new Simulation(world);
                sim.setEncountersEnabled(RuntimeReview.flag("backrooms.smoke.encounterOnly"));
                if (RuntimeReview.flag("backrooms.smoke.encounterOnly")) {
                    config.quality = 3; config.grain = false; config.adaptive = false;
                    sim.x = 108; sim.y = 1; sim.z = 57.5; sim.yaw = 0; sim.pitch = 0;
                    sim.clarkX = 108; sim.clarkY = 1; sim.clarkZ = 61.5; sim.yaw = Math.PI;
                }
            }
        }
        // Reached on the first legacy setup and on every later call.
        GLFW.glfwSwapInterval(config.vsync ? 1 : 0);
        buttons();
        captureCursor(mode == Mode.PLAY);
        lastNanos = System.nanoTime();
        if (smokeStage == -1) started = lastNanos;
    }

    /**
     * Checked in priority order. Smoke runs get 30 in cinematicOnly and 260 otherwise; the audit
     * gets 30; 15 applies while Minecraft.m_91087_().m_91302_() is false; otherwise the configured
     * limit is used, where 0 means 260.
     */
    public int frameLimit() {
        if (RuntimeReview.flag("backrooms.smoke")) return RuntimeReview.flag(
                "backrooms.smoke.cinematicOnly") ? 30 : 260;
        if (Boolean.getBoolean("backrooms.multiplayerAudit")) return 30;
        if (!Minecraft.m_91087_().m_91302_()) return 15;
        return config != null && config.fpsLimit != 0 ? config.fpsLimit : 260;
    }
    @Override public boolean m_6913_() { return false; }
    @Override public boolean m_7043_() { return worldJourney == null; }
    private long window() { return f_96541_.m_91268_().m_85439_(); }
    private Path savePath() { return f_96541_.f_91069_.toPath().resolve("backrooms/progress.dat"); }
    /**
     * Imported worlds are never written to progress.dat. A failure shows a toast for 8 seconds of
     * sim time.
     */
    private void save() {
        if (sim == null || world.imported()) return;
        try { sim.save(savePath()); } catch (Exception ex) { recordFailure("save", ex); toast = "Could not save: " + ex.getMessage(); toastUntil = sim.time + 8; System.err.println("[Backrooms] " + ex); }
    }

    /**
     * The import runs on the common pool, off the render thread. Setting the
     * backrooms.importedDirectory property skips installing the bundled map, and 16 MiB is passed
     * as openReview's second argument. Checked exceptions are wrapped so that join rethrows them,
     * and finishImportedLoading catches them.
     */
    private void startImportedLoading() {
        mode = Mode.LOADING;
        Path gameDirectory = f_96541_.f_91069_.toPath();
        String developmentPath = System.getProperty("backrooms.importedDirectory", "");
        mapLoading = CompletableFuture.supplyAsync(() -> {
            try {
                Path directory = developmentPath.isBlank()
                        ? BundledMapResources.install(gameDirectory, importedReview)
                        : Path.of(developmentPath);
                return ImportedMap.openReview(directory, 16L * 1024L * 1024L);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Polled once per LOADING frame, it returns straight away until the future is done, so it
     * never blocks. Mode stays LOADING after success; m_88315_ moves on only when the renderer
     * reports no pending mesh groups or textures.
     */
    private void finishImportedLoading() {
        if (mapLoading == null || !mapLoading.isDone()) return;
        try {
            importedMap = mapLoading.join();
            mapLoading = null;
            world = importedReview ? importedMap.createReviewWorld(
                    -3.374727172851563, -2.4821393203735354, 3.6030891418457034)
                    : importedMap.createGameplayWorld(
                    -3.374727172851563, -2.4821393203735354, 3.6030891418457034);
            sim = new Simulation(world);
            sim.yaw = Math.PI / 2.0;
            // The default yaw is set first so that any pose restored by the bridge overrides it;
            // worldJourney may be null here.
            WorldEntryBridge.restoreEnginePose(worldJourney, sim);
            if (RuntimeReview.flag("backrooms.smoke.encounterOnly")) {
                sim.x = -125.017142881; sim.y = -8.599996033; sim.z = -67.095356722;
                // Turns the view toward Clark: atan2 of the x offset and the negated z offset
                // gives the yaw.
                sim.yaw = Math.atan2(sim.clarkX - sim.x, sim.z - sim.clarkZ); sim.pitch = 0;
                config.quality = 3; config.grain = false; config.adaptive = false;
            }
            renderer = new EngineRenderer(world, config, importedMap);
            audio = new AudioEngine(this::recordMissingSound);
            buttons();
        } catch (Exception e) {
            mapLoading = null;
            recordFailure("imported_initialization", e);
            error = e.toString();
            mode = Mode.ERROR;
            // An entry that was never marked ready is cancelled, so the bridge is not left waiting
            // for a scene.
            if (worldJourney != null && !worldJourney.ready()) WorldEntryBridge.cancelEntry(worldJourney);
            if (renderer != null) { renderer.close(); renderer = null; }
            if (importedMap != null) { try { importedMap.close(); } catch (Exception ignored) {} importedMap = null; }
            buttons();
        }
    }

    /**
     * Failures are always logged; they reach diagnostics only while diagnostics exist and are
     * enabled in config.
     */
    private void recordFailure(String phase, Throwable error) {
        LOGGER.error("[Backrooms] Scene failure during " + phase, error);
        if (diagnostics != null && config.diagnostics) diagnostics.exception(phase, error);
    }

    private void recordMissingSound(String id) {
        if (diagnostics != null && config.diagnostics) diagnostics.missingSound(id);
    }

    /**
     * Produces a report at most once per second. GL error polling is skipped in smoke runs. A
     * screenshot is written next to the report with its ".json" replaced by ".png", so a report
     * named x.json gets x.png beside it.
     */
    private void bugReport() {
        long now = System.nanoTime();
        if (diagnostics == null || sim == null || now < nextManualReport) return;
        nextManualReport = now + 1_000_000_000L;
        diagnostics.captureNow(sim, config.quality, renderer == null ? 0 : renderer.drawCalls,
                renderer == null ? 0 : renderer.triangles,
                RuntimeReview.flag("backrooms.smoke") ? 0 : GL11.glGetError(),
                renderer == null ? error : renderer.modelError);
        Path report = diagnostics.manualReport();
        boolean screenshot = false;
        if (report != null) {
            try (NativeImage picture = Screenshot.m_92279_(f_96541_.m_91385_())) {
                picture.m_85066_(report.resolveSibling(report.getFileName().toString()
                        .replace(".json", ".png")));
                screenshot = true;
            } catch (Exception e) { recordFailure("report_screenshot", e); }
        }
        // Three outcomes: no report, a report with a screenshot, or a report whose screenshot
        // failed.
        diagnosticToast = report == null ? "Report could not be saved"
                : screenshot ? "Report and screenshot saved \u00b7 backrooms/diagnostics"
                : "Report saved; screenshot unavailable";
        diagnosticToastUntil = now + 6_000_000_000L;
    }

    /**
     * Every switch that leaves PLAY saves first. Buttons are rebuilt for the new mode, the cursor
     * is grabbed only in PLAY, and a pending sprint tap is cancelled when play stops. Audio is
     * paused outside PLAY and while a cinematic runs. lastNanos is reset so the next frame's step
     * starts from now.
     */
    private void mode(Mode next) {
        if (mode == Mode.PLAY && next != Mode.PLAY) save(); mode = next; buttons();
        captureCursor(next == Mode.PLAY); if (next != Mode.PLAY && sim != null) { sim.cancelSprintTap(); sprintHeld = key(GLFW.GLFW_KEY_LEFT_SHIFT); }
        if (audio != null) audio.setPaused(next != Mode.PLAY || !worldAudioAllowed()); lastNanos = System.nanoTime();
    }

    /**
     * Does nothing before the screen has its f_96541_ field set. Raw motion is only requested
     * where GLFW reports support. mouseKnown is reset so the next look event starts fresh.
     */
    private void captureCursor(boolean grab) {
        if (f_96541_ == null) return; mouseKnown = false;
        GLFW.glfwSetInputMode(window(), GLFW.GLFW_CURSOR, grab ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
        if (GLFW.glfwRawMouseMotionSupported()) GLFW.glfwSetInputMode(window(), GLFW.GLFW_RAW_MOUSE_MOTION, grab ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
        f_96541_.f_91067_.m_91599_();
    }

    private void button(String text, int x, int y, int w, Runnable run) { m_142416_(new EngineButton(x, y, w, 18, Component.m_237113_(text), b -> run.run())); }
    /**
     * Called after every mode change and setting change, so the buttons and their labels match the
     * current mode and config values. Positions are centred on cx, and top is never less than 48.
     */
    private void buttons() {
        m_169413_(); int cx = f_96543_ / 2, top = Math.max(48, f_96544_ / 2 - 36);
        switch (mode) {
            case LOADING -> button(worldJourney != null ? "Disconnect to title"
                    : "Return to Minecraft", cx - 110, top + 60, 220, this::m_7379_);
            case WELCOME -> {
                int left = Math.max(18, f_96543_ / 12), w = Math.min(210, f_96543_ - 36);
                if (!titleSettingsOnly)
                    button("Enter the Backrooms", left, top, w, () -> mode(Mode.PLAY));
                button("Settings", left, top + 23, w, () -> { settingsReturn = mode; mode(Mode.SETTINGS); });
                button("Credits and controls", left, top + 46, w, () -> mode(Mode.CREDITS));
                if (!titleSettingsOnly)
                    button("New session", left, top + 69, w, this::newGame);
                button("Return to Minecraft", left, top + 92, w, this::m_7379_);
            }
            case PAUSE -> { button("Resume", cx - 110, top - 10, 220, () -> mode(Mode.PLAY)); button("Engine settings", cx - 110, top + 13, 220, () -> { settingsReturn = mode; mode(Mode.SETTINGS); });
                // The floor plan exists only for the legacy world, so imported worlds get no Map
                // button.
                if (!world.imported()) button("Map", cx - 110, top + 36, 220, () -> mode(Mode.MAP));
                if (worldJourney != null) button("Save and quit to title", cx - 110, top + 59, 220,
                        () -> WorldEntryBridge.quitToTitle(worldJourney, sim));
                else button(world.imported() ? "Return to Minecraft"
                        : "Save and return to Minecraft", cx - 110, top + 59, 220, this::m_7379_); }
            case SETTINGS -> {
                int w = Math.min(190, (f_96543_ - 24)/2), left = cx - w - 3, right = cx + 3; int y = Math.max(30, f_96544_ / 2 - 80), dy = 22;
                // Quality cycles through the five indices 0 to 4, so 4 goes back to 0.
                button("Quality: " + EngineConfig.NAMES[config.quality], left, y, w, () -> { config.quality = (config.quality + 1) % 5; adaptiveScale = 1f; changed(); });
                button("Detect hardware", right, y, w, () -> { config.detect(); adaptiveScale = 1f; changed(); }); y += dy;
                button("Show FPS: " + yes(config.showFps), left, y, w, () -> { config.showFps = !config.showFps; changed(); });
                // Finds the current limit in the list and moves to the next entry; for example
                // 144, at index 4, wraps to 0, which is shown as Unlimited.
                button("Frame limit: " + (config.fpsLimit == 0 ? "Unlimited" : config.fpsLimit), right, y, w, () -> { int[] v={0,30,60,120,144}; int i=0; while(v[i]!=config.fpsLimit)i++; config.fpsLimit=v[(i+1)%v.length]; changed(); }); y += dy;
                button("VSync: " + yes(config.vsync), left, y, w, () -> { config.vsync = !config.vsync; GLFW.glfwSwapInterval(config.vsync ? 1 : 0); changed(); });
                button("Adaptive resolution: " + yes(config.adaptive), right, y, w, () -> { config.adaptive = !config.adaptive; adaptiveScale = 1f; changed(); }); y += dy;
                button("Shadows: " + yes(config.shadows), left, y, w, () -> { config.shadows = !config.shadows; changed(); });
                button("VHS image: " + yes(config.grain), right, y, w, () -> { config.grain = !config.grain; changed(); }); y += dy;
                // Moves in 5-degree steps from 58 to 103; the next step, 108, exceeds 103 and goes
                // back to 58.
                button("Horizontal FOV: " + (int)config.fov + "\u00b0", left, y, w, () -> { config.fov += 5f; if (config.fov > 103) config.fov = 58f; changed(); });
                // Steps by .03 from .04; .31 plus .03 is .34, which exceeds .32 and goes back to
                // .04.
                button("Sensitivity: " + Math.round(config.sensitivity * 100), right, y, w, () -> { config.sensitivity += .03f; if (config.sensitivity > .32f) config.sensitivity = .04f; changed(); }); y += dy;
                button("Exposure: " + Math.round(config.brightness * 100) + "%", left, y, w, () -> { config.brightness += .15f; if (config.brightness > 1.75f) config.brightness = .7f; changed(); });
                // The 1.01 threshold allows for float rounding, so a volume of about 1.0 after ten
                // steps stays at 100% before the next press wraps it to 0.
                button("Sound: " + Math.round(config.volume * 100) + "%", right, y, w, () -> { config.volume += .1f; if (config.volume > 1.01f) config.volume = 0f; changed(); }); y += dy;
                button("Camera motion: " + yes(config.bob), left, y, w, () -> { config.bob = !config.bob; changed(); });
                button("Diagnostics: " + yes(config.diagnostics), right, y, w, () -> { config.diagnostics = !config.diagnostics; changed(); }); y += dy;
                button("Save report [F8]", left, y, w, this::bugReport);
                button("Back", right, y, w, () -> mode(settingsReturn)); }
            // Back from MAP goes to PAUSE, because the Map button lives on the pause menu; M
            // toggles the map straight back to PLAY.
            case CREDITS, MAP -> button("Back", cx - 90, f_96544_ - 27, 180, () -> mode(mode == Mode.MAP ? Mode.PAUSE : Mode.WELCOME));
            // On a journey the bridge handles respawn, and the switch back to PLAY happens later
            // in m_88315_, once sim.health becomes positive.
            case DEAD -> button("Wake up", cx - 100, top, 200, () -> {
                if (worldJourney != null) WorldEntryBridge.respawn(worldJourney);
                else { sim.respawn(); mode(Mode.PLAY); }
            });
            case ERROR -> button("Return to Minecraft", cx - 110, f_96544_ - 38, 220, this::m_7379_);
            default -> {}
        }
    }
    private String yes(boolean b) { return b ? "On" : "Off"; }
    /**
     * With an imported map, only a fresh sim is made: nothing is backed up and the renderer is
     * kept. On the legacy world, progress.dat is copied to progress.previous.dat first, and the
     * renderer and audio are rebuilt for the new world.
     */
    private void newGame() {
        if (importedMap != null) {
            sim = new Simulation(world);
            sim.yaw = Math.PI / 2.0;
            mode(Mode.PLAY);
            return;
        }
        try { if (Files.exists(savePath())) Files.copy(savePath(), savePath().resolveSibling("progress.previous.dat"), StandardCopyOption.REPLACE_EXISTING); }
        catch (Exception e) { System.err.println("[Backrooms] Backup: " + e); }
        if (audio != null) { audio.close(); audio = null; } if (renderer != null) { renderer.close(); renderer = null; }
        world = new World(); sim = new Simulation(world); sim.yaw = 2.5;
        try { renderer = new EngineRenderer(world, config); audio = new AudioEngine(this::recordMissingSound); mode(Mode.PLAY); }
        catch (Exception e) { error = e.toString(); mode(Mode.ERROR); }
    }
    /**
     * Draws 64 dots on a circle of radius 9 in the bottom-right corner, starting at the top.
     * Because screen y points down, the dots fill clockwise; for example, progress .5 lights the
     * first 32.
     */
    private void drawCinematicSkip(GuiGraphics g) {
        if (mode != Mode.PLAY) return;
        String label = "Hold K to skip"; int cx = f_96543_ - 22, cy = f_96544_ - 22, r = 9;
        g.m_280056_(f_96547_, label, cx - r - 9 - f_96547_.m_92895_(label), cy - 4, 0xFFE9E6D8, true);
        int filled = (int) Math.floor(cinematicSkip.progress() * 64.0);
        for (int i = 0; i < 64; ++i) {
            double angle = i * Math.PI / 32.0 - Math.PI / 2.0;
            int x = cx + (int) Math.round(Math.cos(angle) * r);
            int y = cy + (int) Math.round(Math.sin(angle) * r);
            g.m_280509_(x - 1, y - 1, x + 1, y + 1, i < filled ? 0xFFF3EEDB : 0x807C7B70);
        }
    }
    private void changed() { config.save(); buttons(); }
    private boolean key(int k) { return GLFW.glfwGetKey(window(), k) == GLFW.GLFW_PRESS; }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        if (mode == Mode.LOADING) finishImportedLoading();
        // The sim step dt is capped at 0.1 s, so a 250 ms hitch moves the simulation only 0.1 s.
        // rawDt stays unclamped for the cinematic, FPS, adaptive scaling and diagnostics.
        long now = System.nanoTime(); double rawDt = lastNanos == 0 ? 0 : (now - lastNanos)*1e-9, dt = Math.min(.1, rawDt); lastNanos = now; presentationTime += dt;
        if (RuntimeReview.flag("backrooms.smoke")) {
            // Smoke frame times are kept only between 1.5 s and 4.95 s of each 5-second cycle
            // after started.
            double phase = ((now - started) * 1e-9) % 5.0;
            if (phase >= 1.5 && phase < 4.95 && rawDt > 0) smokeFrameTimes.add(rawDt * 1000.0);
        }
        // Play pauses by itself whenever f_96541_.m_91302_() is false, except in smoke and audit
        // runs.
        if (mode == Mode.PLAY && !f_96541_.m_91302_() && !RuntimeReview.flag("backrooms.smoke")
                && !Boolean.getBoolean("backrooms.multiplayerAudit")) mode(Mode.PAUSE);
        advanceArrivalCinematic(rawDt);
        if (renderer != null) {
            if (mode == Mode.PLAY) {
                boolean smoke = RuntimeReview.flag("backrooms.smoke");
                // Each axis is the difference of two keys, so pressing W and S together gives 0
                // forward movement.
                Simulation.Input input = smoke ? Simulation.Input.NONE : new Simulation.Input(
                                (key(GLFW.GLFW_KEY_W)?1:0)-(key(GLFW.GLFW_KEY_S)?1:0), (key(GLFW.GLFW_KEY_D)?1:0)-(key(GLFW.GLFW_KEY_A)?1:0), key(GLFW.GLFW_KEY_SPACE),
                                key(GLFW.GLFW_KEY_LEFT_SHIFT), key(GLFW.GLFW_KEY_LEFT_CONTROL) || key(GLFW.GLFW_KEY_C));
                // Sprint taps are sent only on the frame shift goes down. During a cinematic
                // pressingSprint is false, so a shift held through it is not counted as a tap
                // afterwards.
                boolean pressingSprint = !smoke && !cinemaActive()
                        && key(GLFW.GLFW_KEY_LEFT_SHIFT);
                if (pressingSprint && !sprintHeld) {
                    if (worldJourney != null) WorldEntryBridge.sprintTap(worldJourney);
                    else sim.sprintKeyPressed();
                }
                sprintHeld = pressingSprint;
                if (smoke && RuntimeReview.flag("backrooms.smoke.waterOnly") && smokeStage == 5) { sim.yaw += dt * 1.4; input = new Simulation.Input(1.0, 0.0, false, false, false); }
                // Movement smoke repeats a 4-second cycle: forward during 0 to 1.5 s, backward
                // with the shift slot set during 1.5 to 2.4 s, then idle. Meanwhile yaw sways
                // around -PI/2.
                if (smoke && RuntimeReview.flag("backrooms.smoke.movementOnly") && Double.isFinite(movementStarted)) {
                    double elapsed = sim.time - movementStarted; double cycle = elapsed % 4.0;
                    sim.yaw = -Math.PI / 2.0 + Math.sin(elapsed * 1.3) * 0.18;
                    double direction = cycle < 1.5 ? 1.0 : cycle < 2.4 ? -1.0 : 0.0;
                    input = new Simulation.Input(-Math.sin(sim.yaw) * direction, -Math.cos(sim.yaw) * direction,
                            false, cycle >= 1.5 && cycle < 2.4, false);
                }
                // Aims the view at a point 60% of the way up Clark's body. The horizontal distance
                // has a floor of .1 so pitch stays finite when the player is right on top of
                // Clark.
                if (smoke && RuntimeReview.flag("backrooms.smoke.encounterOnly") && sim.clarkGrabTime < 0 && sim.health > 0) {
                    sim.yaw = Math.atan2(sim.clarkX - sim.x, sim.z - sim.clarkZ);
                    sim.pitch = Math.atan2(sim.eyeY() - (sim.clarkY + sim.clarkBodyHeight() * .60), Math.max(.1, Math.hypot(sim.clarkX - sim.x, sim.clarkZ - sim.z)));
                }
                // The combat suite walks the player back toward Clark after the tenth encounter
                // shot, but only while health is exactly 44, no grab is active, the player is on
                // the ground and Clark is over 2.05 m away.
                boolean reapproach = smoke && world.imported() && RuntimeReview.flag("backrooms.smoke.combatSuite")
                        && encounterShot >= 10 && sim.health == 44 && sim.clarkGrabTime < 0 && sim.onGround
                        && Math.hypot(sim.clarkX - sim.x, sim.clarkZ - sim.z) > 2.05;
                if (reapproach) { sim.yaw = Math.atan2(sim.clarkX - sim.x, sim.z - sim.clarkZ);
                    input = new Simulation.Input(1.0, 0.0, false, false, false); }
                // Applied after all smoke overrides, so a cinematic or an open prompt always
                // blocks movement.
                if (cinemaActive() || commandInput != null) input = Simulation.Input.NONE;
                // These positions are taken before the update so the code after it can measure
                // this frame's travel and Clark's turn.
                double beforeInputX = sim.x, beforeInputZ = sim.z, beforeClarkX = sim.clarkX, beforeClarkZ = sim.clarkZ, beforeClarkYaw = sim.clarkYaw;
                try {
                    // Zoom narrows the field of view by up to 49%; for example, a 90-degree view
                    // at full zoom becomes 45.9 degrees.
                    sim.setPlayerView((config.fov + sim.cameraFovOffset) * (1.0 - cameraZoom * .49),
                            (double) f_96543_ / Math.max(1, f_96544_));
                    // A journey updates its proxy through the bridge even during the cinematic;
                    // the local sim is frozen until the cinematic ends.
                    if (worldJourney != null) WorldEntryBridge.updateProxy(worldJourney, sim, input, dt);
                    else if (!cinemaActive()) sim.update(dt, input);
                    if (reapproach) encounterReapproachMeters += Math.hypot(sim.x - beforeInputX, sim.z - beforeInputZ);
                    if (smoke && RuntimeReview.flag("backrooms.smoke.movementOnly") && Double.isFinite(movementStarted)) {
                        movementDistance += Math.hypot(sim.x - beforeInputX, sim.z - beforeInputZ); }
                    if (smoke && RuntimeReview.flag("backrooms.smoke.encounterOnly") && sim.clarkMoving) {
                        double dx = sim.clarkX - beforeClarkX, dz = sim.clarkZ - beforeClarkZ, travel = Math.hypot(dx, dz);
                        // The yaw change is wrapped into -PI..PI using atan2 of its sine and
                        // cosine. Only moves with almost no turn are sampled, up to 4096 of them,
                        // and forward_dot compares the step with the facing direction. Other moves
                        // only increase encounterTurningIntervals.
                        double turn = Math.atan2(Math.sin(sim.clarkYaw - beforeClarkYaw), Math.cos(sim.clarkYaw - beforeClarkYaw));
                        if (travel > 1.0e-6) {
                            if (Math.abs(turn) < 1.0e-4 && encounterMotion.size() < 4096)
                                encounterMotion.add(Map.of("time", sim.time, "distance", travel,
                                        "forward_dot", (dx * Math.sin(sim.clarkYaw) - dz * Math.cos(sim.clarkYaw)) / travel));
                            else ++encounterTurningIntervals;
                        }
                    }
                    // Events are drained every frame, even during a cinematic, so they do not pile
                    // up. Their sound is skipped while the cinematic runs, and any message becomes
                    // a 6-second toast.
                    for (Simulation.Event e : sim.drainEvents()) {
                        if (worldAudioAllowed()) audio.play(e, sim, config);
                        if (RuntimeReview.flag("backrooms.smoke.encounterOnly")) encounterEvents.add(Map.of("time", sim.time, "type", e.type(), "id", e.id()));
                        if (!e.message().isBlank()) { toast = e.message(); toastUntil = sim.time + 6.0; } }
                    if (worldAudioAllowed()) audio.update(sim, config, dt);
                    // The death screen waits until the player has been dead for over 2 seconds.
                    if (sim.health <= 0 && sim.deadTime > 2.0) mode(Mode.DEAD);
                    // Autosaves after every 30 seconds of clamped play time.
                    saveClock += dt; if (saveClock > 30) { saveClock = 0; save(); }
                } catch (Exception ex) { recordFailure("simulation_audio", ex);
                    error = ex.toString(); mode(Mode.ERROR); }
                performanceClock += rawDt; performanceFrames++;
                // Every 3 seconds the average frame rate adjusts the resolution scale: below 35
                // fps it drops by .05, down to .65; above 75 fps it rises by .025, up to 1. For
                // example, 30 fps at scale 1 gives .95.
                if (config.adaptive && performanceClock >= 3.0) {
                    double rate = performanceFrames / performanceClock;
                    if (rate < 35) adaptiveScale = Math.max(.65f, adaptiveScale - .05f);
                    else if (rate > 75) adaptiveScale = Math.min(1f, adaptiveScale + .025f);
                    performanceFrames = 0; performanceClock = 0; }
            } if (mode != Mode.PLAY) {
                // A journey keeps its proxy updated while menus are open, and sim health keeps
                // DEAD and PLAY in step in both directions, so the bridge's respawn ends the death
                // screen.
                if (worldJourney != null && sim != null) {
                    WorldEntryBridge.updateProxy(worldJourney, sim, Simulation.Input.NONE, dt);
                    if (mode == Mode.DEAD && sim.health > 0) mode(Mode.PLAY);
                    else if (mode != Mode.LOADING && mode != Mode.ERROR && sim.health <= 0
                            && sim.deadTime > 2.0) mode(Mode.DEAD);
                }
                sprintHeld = key(GLFW.GLFW_KEY_LEFT_SHIFT);
                if (audio != null) {
                    // Menu music plays on the welcome, credits and welcome-opened settings
                    // screens, and stops everywhere else.
                    if (mode == Mode.WELCOME || mode == Mode.CREDITS
                            || (mode == Mode.SETTINGS && settingsReturn == Mode.WELCOME))
                        audio.updateMenu(config, dt);
                    else audio.stopMenuMusic();
                }
            }
            boolean liveCamera = mode == Mode.PLAY && !cinemaActive() && cameraEquipped;
            // Exponential smoothing toward the target; at dt .016, each frame covers about 15% of
            // the remaining gap for both raise and zoom.
            float transition = (float)(1.0 - Math.exp(-dt * 10.0));
            cameraRaise += (((liveCamera ? 1 : 0) - cameraRaise) * transition);
            boolean zooming = liveCamera && (GLFW.glfwGetMouseButton(window(), GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                    == GLFW.GLFW_PRESS || RuntimeReview.flag("backrooms.smoke.explorationOnly") && smokeStage == 8);
            cameraZoom += (((zooming ? 1 : 0) - cameraZoom) * transition);
            boolean menuCamera = mode == Mode.WELCOME || mode == Mode.CREDITS
                    || (mode == Mode.SETTINGS && settingsReturn == Mode.WELCOME);
            // On menu screens the camera sways slowly over time, and the mouse's horizontal
            // position adds a small offset.
            float menuYaw = menuCamera ? (float)(Math.sin(presentationTime * .11) * .14
                    + ((double)mx / Math.max(1, f_96543_) - .5) * .035) : 0f;
            float menuPitch = menuCamera ? (float)(Math.sin(presentationTime * .075) * .018) : 0f;
            renderer.presentation((float)presentationTime, menuYaw, menuPitch, cameraRaise, cameraZoom);
            renderer.cinematicCamera(null);
            // Some smoke stages are staged from a crouched viewpoint.
            if (RuntimeReview.flag("backrooms.smoke")) { boolean wetOnly = RuntimeReview.flag("backrooms.smoke.waterOnly");
                if (smokeStage == 19 || smokeStage == 29 || smokeStage == 30
                        || (smokeStage >= 43 && smokeStage <= 45) || (wetOnly && (smokeStage == 3 || smokeStage == 4))) sim.crouching = true; }
            g.m_280262_();
            try {
                // If rendering fails, the screen goes to ERROR, audio is paused, and both the
                // cinematic and the renderer are closed. With the renderer null, later frames draw
                // only the flat fill.
                if (cinemaActive()) arrivalCinematic.render(config, adaptiveScale);
                else renderer.render(sim, config, (float)sim.time, (float)(sim.eyeY() - sim.y), sim.flashlight, sim.damageFlash, adaptiveScale);
            } catch (Exception ex) { recordFailure("render", ex);
                error = ex.toString(); ex.printStackTrace(); mode(Mode.ERROR);
                if (audio != null) { audio.setPaused(true); audio.stopMenuMusic(); }
                if (arrivalCinematic != null) { arrivalCinematic.close(); arrivalCinematic = null; }
                renderer.close(); renderer = null; }
        }
        else g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF10120F);
        // The scene is ready once the renderer has no pending mesh groups or textures. The bridge
        // gets the map directory's name, and the mode becomes PLAY for a journey, a cinematic or
        // the encounter smoke run, or WELCOME otherwise.
        if (mode == Mode.LOADING && renderer != null && renderer.importedLoadingGroups == 0
                && renderer.importedLoadingTextures == 0) {
            if (worldJourney != null) WorldEntryBridge.sceneReady(worldJourney,
                    importedMap.directory.getFileName().toString());
            boolean arrival = (worldJourney != null && worldJourney.playCinematic())
                    || RuntimeReview.flag("backrooms.smoke.cinematicOnly");
            try {
                if (arrival) beginArrivalCinematic();
                mode(worldJourney != null || arrival
                        || RuntimeReview.flag("backrooms.smoke.encounterOnly") ? Mode.PLAY : Mode.WELCOME);
                started = System.nanoTime();
            } catch (Exception e) {
                recordFailure("cinematic_initialization", e);
                error = e.toString(); mode(Mode.ERROR);
                if (worldJourney != null) WorldEntryBridge.cancelEntry(worldJourney);
            }
        }
        // FPS is measured over windows of at least one second; for example, 75 frames in 1.02 s
        // gives 73.
        frames++; if (now - lastFpsNanos >= 1_000_000_000) { fps = (int)(frames*1e9/(now-lastFpsNanos)); frames = 0; lastFpsNanos = now; }
        if (cinemaActive()) {
            try { arrivalCinematic.draw(g, f_96543_, f_96544_); drawCinematicSkip(g); }
            catch (Exception e) {
                recordFailure("cinematic_draw", e);
                // A draw failure skips the cinematic and advances it by 0, so its finish cleanup
                // runs in this same frame.
                arrivalCinematic.skip(); advanceArrivalCinematic(0);
            }
        }
        // Photo view (F4) hides the HUD, and so does an active cinematic.
        if (mode == Mode.PLAY) { if (!photo && !cinemaActive()) hud(g); }
        else menu(g);
        if (!photo && config.grain && renderer != null
                && (mode == Mode.PLAY || mode == Mode.WELCOME) && !cinemaActive()) tapeOverlay(g);
        super.m_88315_(g, mx, my, partial);
        // The prompt is drawn after super.m_88315_, so it sits above the screen's buttons.
        if (commandInput != null) {
            g.m_280509_(4, f_96544_ - 44, f_96543_ - 4, f_96544_ - 3, 0xDD10110E);
            g.m_280056_(f_96547_, "Command \u00b7 cheats / operator required", 10, f_96544_ - 40,
                    CREAM, false);
            commandInput.m_93674_(f_96543_ - 20);
            commandInput.m_253211_(f_96544_ - 23);
            commandInput.m_88315_(g, mx, my, partial);
        }
        // Diagnostics are sampled every frame. Draw calls, triangles and errors come from the
        // cinematic while it runs, and from the renderer otherwise.
        if (diagnostics != null && config.diagnostics && sim != null) {
            if (renderer != null) diagnostics.lightingRefresh(renderer.lightingRefreshRevision,
                    renderer.lastLightingRefreshMs, renderer.lastLightingChunks,
                    renderer.lastLightingDetailVertices);
            int glError = 0;
            // glGetError is polled at most once a second outside smoke runs; other frames report
            // 0.
            if (!RuntimeReview.flag("backrooms.smoke") && now >= diagnosticsPoll) {
                diagnosticsPoll = now + 1_000_000_000L; glError = GL11.glGetError(); }
            diagnostics.sample(sim, config.quality, cinemaActive() ? arrivalCinematic.drawCalls()
                    : renderer == null ? 0 : renderer.drawCalls, cinemaActive()
                    ? arrivalCinematic.triangles() : renderer == null ? 0 : renderer.triangles,
                    rawDt, mode == Mode.PLAY && f_96541_.m_91302_() && !cinemaActive(),
                    glError, cinemaActive() ? arrivalCinematic.renderError()
                    : renderer == null ? error : renderer.modelError);
            if (!photo && mode == Mode.PLAY && !diagnostics.notice().isBlank())
                g.m_280056_(f_96547_, diagnostics.notice(), 8, f_96544_ - 12, AMBER, false);
        }
        if (now < diagnosticToastUntil)
            g.m_280137_(f_96547_, diagnosticToast, f_96543_ / 2, f_96544_ - 25, CREAM);
        // The first smoke frame creates the nested $SceneAudit class by reflection, passing this
        // screen. If it cannot be created, the frame fails instead of running without an audit.
        if (RuntimeReview.flag("backrooms.smoke")) {
            if (sceneReview == null) {
                try {
                    sceneReview = (Consumer<GuiGraphics>) Class.forName(EngineScreen.class.getName() + "$SceneAudit")
                            .getDeclaredConstructor(EngineScreen.class).newInstance(this);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Scene audit could not start", error);
                }
            }
            sceneReview.accept(g);
        }
    }

    /**
     * The FPS line is moved below the tape overlay when grain is on. The stamina bar is filled by
     * the stamina fraction and the health bar by health divided by 100; stamina turns to the
     * warning colour below .25.
     */
    private void hud(GuiGraphics g) {
        if (config.showFps) { String s = fps + " FPS · " + EngineConfig.NAMES[config.quality]; g.m_280056_(f_96547_, s, f_96543_ - f_96547_.m_92895_(s) - 10, config.grain ? tapeTop() + 28 : 12, CREAM, false); }
        int cx = f_96543_ / 2, cy = f_96544_ / 2; g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, 0x70000000); g.m_280509_(cx, cy, cx + 1, cy + 1, 0xE5EEEADE);
        if (cameraEquipped) cameraHud(g);
        int w = Math.min(94, f_96543_ / 3), x = f_96543_ / 2 - w / 2, bottom = f_96544_ - 20;
        g.m_280509_(x - 1, bottom - 1, x + w + 1, bottom + 4, 0x9910110F);
        g.m_280509_(x, bottom, x + (int)Math.round(w * sim.stamina), bottom + 3, sim.stamina < .25 ? 0xFFB96A50 : sim.sprinting ? 0xFFDED8BB : 0xFF8F9C87);
        int hy = bottom - 10; g.m_280509_(x - 1, hy - 1, x + w + 1, hy + 4, 0x9910110F); g.m_280509_(x, hy, x + (int)Math.round(w * sim.health / 100), hy + 3, 0xFF9E4D43);
        g.m_280056_(f_96547_, "HEALTH", x - 40, hy - 2, 0xFFDEC2BA, true); g.m_280056_(f_96547_, "STAMINA", x - 46, bottom - 2, 0xFFD1D6C2, true);
        // With showHud off the method returns here, so the region label, the control hint and the
        // toast are hidden, but the bars and crosshair stay.
        if (!config.showHud) return; int top = config.grain ? tapeTop() + 42 : 15; g.m_280509_(8, top - 7, Math.min(f_96543_ - 8, 260), top + 14, 0x95090D0B);
        g.m_280056_(f_96547_, world.region(sim.x, sim.y, sim.z), 14, top, AMBER, false);
        // The control hint shows only during the first 16 seconds of sim time.
        if (sim.time < 16) g.m_280137_(f_96547_, "Shift run / double-tap burst · V camera · F light · Esc menu", f_96543_ / 2, f_96544_ - 40, MUTED);
        // The toast is trimmed to at most 390 px, or the screen width less 32, and its backing box
        // follows the trimmed width.
        if (sim.time < toastUntil && !toast.isEmpty()) { int max = Math.min(f_96543_ - 32, 390); String s = f_96547_.m_92834_(toast, max); int sw = Math.min(f_96547_.m_92895_(toast), max), ty = config.grain ? top + 27 : 52; g.m_280509_(cx - sw/2 - 7, ty - 5, cx + sw/2 + 7, ty + 13, 0xB0111510); g.m_280137_(f_96547_, s, cx, ty, CREAM); }
    }

    /**
     * A sixteenth of the screen height, kept between 14 and 24; for example, a height of 480 gives
     * 30, which is limited to 24.
     */
    private int tapeTop() { return Math.max(14, Math.min(24, f_96544_ / 16)); }

    private void tapeOverlay(GuiGraphics g) {
        int margin = Math.max(18, f_96543_ / 16), top = tapeTop(); tapeText(g, "PLAY", margin, top);
        int x = margin + f_96547_.m_92895_("PLAY") + 5;
        for (int i = 0; i < 6; ++i) { g.m_280509_(x + i + 1, top + 1 + i / 2, x + i + 2, top + 8 - i / 2, 0x405C6842);
            g.m_280509_(x + i, top + 1 + i / 2, x + i + 1, top + 8 - i / 2, 0xC7DCE0CC); }
        tapeText(g, "SP", margin, top + 12); String brand = "VCR TAPE"; tapeText(g, brand, f_96543_ - margin - f_96547_.m_92895_(brand), top);
        // The clock string is rebuilt only when the whole second changes; for example, 3725
        // seconds gives "1:02:05".
        long seconds = (long)Math.max(0, presentationTime); if (seconds != tapeClockSecond) { tapeClockSecond = seconds;
            tapeClockText = String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60); }
        // On screens narrower than 260 px during play, the clock is raised so it stays clear of
        // the health and stamina bars.
        int y = f_96544_ - Math.max(18, f_96544_ / 13); if (mode == Mode.PLAY && f_96543_ < 260) y = Math.min(y, f_96544_ - 52);
        tapeText(g, tapeClockText, f_96543_ - margin - f_96547_.m_92895_(tapeClockText), y);
    }

    /**
     * Drawn three times with one-pixel offsets, which gives the text a shadow and a colour fringe.
     */
    private void tapeText(GuiGraphics g, String s, int x, int y) {
        g.m_280056_(f_96547_, s, x, y + 1, 0x69323724, false); g.m_280056_(f_96547_, s, x + 1, y, 0x45677346, false);
        g.m_280056_(f_96547_, s, x, y, 0xC7DCE0CC, false);
    }

    /**
     * Draws an L-shaped corner bracket in each of the four corners; the lower brackets sit 30 px
     * higher to leave room for the bars.
     */
    private void cameraHud(GuiGraphics g) {
        int inset = 14, arm = 13, color = 0xAADCE1D8;
        for (int left = 0; left < 2; ++left) for (int top = 0; top < 2; ++top) {
            int x = left == 0 ? inset : f_96543_ - inset, y = top == 0 ? inset : f_96544_ - inset - 30;
            g.m_280509_(left == 0 ? x : x - arm, y, left == 0 ? x + arm : x, y + 1, color);
            g.m_280509_(x, top == 0 ? y : y - arm, x + 1, top == 0 ? y + arm : y, color);
        }
        if (!config.grain) {
            // The clock comes from sim.time only when grain is off; with grain on, the tape
            // overlay shows its own clock instead.
            int total = (int)sim.time;
            String time = String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
            g.m_280056_(f_96547_, "STBY  SP", 24, 22, 0xFFDEDFD6, false);
            g.m_280056_(f_96547_, time, f_96543_ - f_96547_.m_92895_(time) - 24, 22, 0xFFDEDFD6, false);
        }
        // The magnification readout runs from 1.0x up to 2.15x at full zoom.
        if (cameraZoom > .05)
            g.m_280137_(f_96547_, String.format(Locale.ROOT, "%.1fx",
                    1.0 + cameraZoom * 1.15), f_96543_ / 2, f_96544_ - 51, CREAM);
        if (config.showHud) g.m_280056_(f_96547_, "RMB zoom \u00b7 F2 capture \u00b7 V lower camera", 24, f_96544_ - 54, CREAM, false);
    }

    /**
     * Saves a capture of the current frame to backrooms/photos with a millisecond timestamp in the
     * name, so quick captures do not overwrite each other; either outcome shows a 3-second toast.
     */
    private void capturePhoto() {
        if (sim == null || renderer == null) return;
        try {
            Path directory = f_96541_.f_91069_.toPath().resolve("backrooms/photos");
            Files.createDirectories(directory);
            Path path = directory.resolve("capture-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".png");
            try (NativeImage picture = Screenshot.m_92279_(f_96541_.m_91385_())) {
                picture.m_85066_(path);
            }
            diagnosticToast = "Capture saved \u00b7 backrooms/photos";
            diagnosticToastUntil = System.nanoTime() + 3_000_000_000L;
        } catch (Exception ex) {
            recordFailure("photo_capture", ex);
            diagnosticToast = "Capture could not be saved";
            diagnosticToastUntil = System.nanoTime() + 3_000_000_000L;
        }
    }
    private void menu(GuiGraphics g) {
        if (mode == Mode.WELCOME) {
            // Welcome menu: 4-pixel columns whose alpha is 18 + 185·p², where p falls from 1 at
            // the left edge to near 0 at the right. The first column gets alpha 203.
            for (int x = 0; x < f_96543_; x += 4) {
                float progress = 1f - x / (float)f_96543_;
                int alpha = (int)(18f + 185f * progress * progress);
                g.m_280509_(x, 0, Math.min(f_96543_, x + 4), f_96544_, alpha << 24 | 0x00080C09);
            }
        } else g.m_280509_(0, 0, f_96543_, f_96544_, mode == Mode.MAP ? 0xF00C100E : 0xB00B0F0D); int cx = f_96543_ / 2;
        String title = switch (mode) { case WELCOME -> "EVERYTHING MUST GO"; case PAUSE -> "SIGNAL INTERRUPTED"; case SETTINGS -> "ENGINE SETTINGS"; case CREDITS -> "ARCHIVE / NORTHWIND + GREYFIELD"; case MAP -> "FLOOR PLAN";
            case DEAD -> "NO SIGNAL"; case ERROR -> "ENGINE COULD NOT START"; default -> "BACKROOMS"; };
        int titleY = 15;
        if (mode == Mode.WELCOME) {
            int left = Math.max(18, f_96543_ / 12), top = Math.max(48, f_96544_ / 2 - 36);
            int logoWidth = Math.min(f_96543_ - left - 18, Math.min(280, Math.max(180, f_96543_ / 2)));
            // Keeps the 793:121 proportions used in the blit; for example, a width of 280 gives a
            // height of 43.
            int logoHeight = Math.max(1, Math.round(logoWidth * 121.0f / 793.0f));
            int logoY = Math.max(8, top - logoHeight - 32);
            g.m_280509_(left - 7, logoY - 4, left + logoWidth + 7, logoY + logoHeight + 23, 0xFF000000);
            g.m_280411_(MENU_TITLE, left, logoY, logoWidth, logoHeight, 0,
                    99, 793, 121, 793, 315);
            g.m_280137_(f_96547_, "EVERYTHING MUST GO", left + logoWidth / 2,
                    logoY + logoHeight + 9, 0xFFC9C7BF);
        } else {
            g.m_280137_(f_96547_, title, cx, titleY, AMBER);
            g.m_280509_(cx - 76, titleY + 15, cx + 76, titleY + 16, 0xFF716440);
        }
        switch (mode) {
            case LOADING -> g.m_280137_(f_96547_, renderer == null ? "Loading map assets..."
                            : "Preparing scene \u00b7 " + renderer.importedLoadingGroups + " meshes \u00b7 "
                            + renderer.importedLoadingTextures + " textures", cx, f_96544_ / 2,
                    CREAM);
            case WELCOME -> g.m_280056_(f_96547_, "NORTHWIND + GREYFIELD  /  Minecraft 1.20.1",
                    Math.max(18, f_96543_ / 12), f_96544_ - 12, MUTED, false);
            case SETTINGS -> { String h = f_96547_.m_92834_(config.hardware, f_96543_ - 25); g.m_280137_(f_96547_, h, cx, f_96544_ - 10, MUTED); }
            case CREDITS -> { String[] lines = {"Backrooms: Everything Must Go — Created by NORTHWIND and GREYFIELD",
                "An independent 3D experience inside Minecraft.",
                "Free exploration inspired by the supplied Backrooms footage.",
                "Clark: assembled from the head and costume supplied by the user.",
                "Sample_modeler (Modeler_01): three models, CC BY 4.0.",
                "Backrooms Pack: ASSET-AUTHOR, Sketchfab, CC BY 4.0.",
                "Cap'n Clark's sounds: NORTHWIND, SoundArtist; supplied recordings.",
                "WASD / Mouse: move / look · Space: jump",
                "Shift: run · Ctrl or C: crawl · E: interact",
                "F: flashlight · M: map · Esc: pause",
                "Sprint consumes stamina; stop to recover.",
                "F3: FPS · H: interface · F4: photo view · F2: screenshot"};
                int y = 40; for (String line : lines) { g.m_280137_(f_96547_, f_96547_.m_92834_(line, f_96543_ - 20), cx, y, CREAM); y += 12; } }
            case MAP -> drawMap(g); case ERROR -> g.m_280554_(f_96547_, Component.m_237113_(error), 15, 50, f_96543_ - 30, CREAM);
        }
    }

    /**
     * Imported worlds draw no floor plan. In each row, neighbouring cells of the same colour are
     * merged into one rectangle. The step at x == W uses colour 0 so the last run is always drawn,
     * and runs of colour 0 are never drawn.
     */
    private void drawMap(GuiGraphics g) {
        if (world.imported()) return;
        // The legacy floor is 128 cells wide (x) and 144 cells deep (z).
        float scale = Math.min((f_96544_ - 75f) / World.D, (f_96543_ - 60f) / World.W);
        float left = f_96543_ / 2f - World.W * scale / 2f, top = 36f;
        for (int z = 0; z < World.D; ++z) {
            int runStart = 0, runColor = mapColor(0, z);
            for (int x = 1; x <= World.W; ++x) {
                int color = x == World.W ? 0 : mapColor(x, z);
                if (color == runColor && x < World.W) continue;
                if (runColor != 0) g.m_280509_((int)(left + runStart * scale), (int)(top + z * scale),
                        (int)(left + x * scale + 1), (int)(top + (z + 1) * scale + 1), runColor);
                runStart = x;
                runColor = color;
            }
        }
        // The player marker is placed at sim.x and sim.z on the same scale as the cells.
        int x = (int)(left + sim.x * scale), y = (int)(top + sim.z * scale); g.m_280509_(x - 2, y - 2, x + 3, y + 3, 0xFFD7FFFF);
    }
    /**
     * Returns 0, meaning nothing is drawn, when the cell at height 0 is empty; the wall colour
     * when the cell above is solid; and a water colour when the region name contains "Pool".
     */
    private int mapColor(int x, int z) {
        if (world.get(x, 0, z) == 0) return 0;
        if (world.solid(x, 1, z)) return 0xFF535140;
        return world.region(x, z).contains("Pool") ? 0xFF244C50 : 0xFF252C24;
    }
    private static int materialColor(int m) { return switch (m) { case 1 -> 0xFFC2B476; case 2 -> 0xFF7A6841; case 4 -> 0xFF986441; case 6 -> 0xFF73716B;
        case 7 -> 0xFFB8C9C4; case 8 -> 0xFFFFEFBF; case 10 -> 0xFF598793; default -> 0xFF99988E; }; }

    /**
     * Mouse look works only in PLAY, with no prompt and no cinematic. The first event after
     * mouseKnown is reset only records the position, so the view does not jump. Pitch is kept
     * within ±1.52 rad, just under straight up or down.
     */
    @Override public void m_94757_(double x, double y) {
        if (commandInput != null) { mouseKnown = false; return; }
        if (mode == Mode.PLAY && cinemaActive()) { mouseKnown = false; return; }
        if (mode == Mode.PLAY && f_96541_.m_91302_()) {
            // The degrees-per-pixel sensitivity is scaled by the ratio of m_85443_() to the screen
            // width, then converted to radians.
            if (mouseKnown) { double s = (double)f_96541_.m_91268_().m_85443_() / f_96543_ * config.sensitivity * Math.PI / 180.0;
                sim.yaw += (x - cursorX) * s; sim.pitch = Math.max(-1.52, Math.min(1.52, sim.pitch + (y - cursorY) * s)); }
            cursorX = x; cursorY = y; mouseKnown = true;
        }
        else super.m_94757_(x, y);
    }
    /**
     * In PLAY, clicks and scrolls are consumed so they never reach the menu widgets.
     */
    @Override public boolean m_6375_(double x, double y, int b) {
        if (commandInput != null) return commandInput.m_6375_(x, y, b);
        if (mode == Mode.PLAY) return true; return super.m_6375_(x, y, b);
    }
    @Override public boolean m_6050_(double x, double y, double d) { if (mode == Mode.PLAY) return true; return super.m_6050_(x, y, d); }
    /**
     * Checked in this order: an open prompt takes every key, T or / opens a prompt on a journey,
     * F8 works in any mode, and Escape steps back by mode. During a cinematic all remaining keys
     * are swallowed.
     */
    @Override public boolean m_7933_(int k, int scan, int mods) {
        if (commandInput != null) {
            if (k == GLFW.GLFW_KEY_ESCAPE) { closeCommand(); return true; }
            if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) {
                // A leading slash is removed, and a non-blank command is sent only when
                // f_96541_.m_91403_() is non-null. The 10-second window lets commandMessage show
                // the replies.
                String command = commandInput.m_94155_().strip();
                if (command.startsWith("/")) command = command.substring(1);
                if (!command.isBlank() && f_96541_.m_91403_() != null) {
                    commandFeedbackUntil = System.nanoTime() + 10_000_000_000L;
                    f_96541_.m_91403_().m_246623_(command);
                }
                closeCommand();
                return true;
            }
            commandInput.m_7933_(k, scan, mods);
            return true;
        }
        if (worldJourney != null && (k == GLFW.GLFW_KEY_SLASH || k == GLFW.GLFW_KEY_T)) {
            commandInput = new EditBox(f_96547_, 10, f_96544_ - 23, f_96543_ - 20, 18,
                    Component.m_237113_("Command"));
            commandInput.m_94199_(256);
            // The prompt is filled with "/", so the typed character from the opening key has to be
            // swallowed separately.
            commandInput.m_94144_("/");
            commandInput.m_93692_(true);
            commandOpeningChar = k == GLFW.GLFW_KEY_SLASH ? '/' : 't';
            captureCursor(false);
            return true;
        }
        if (k == GLFW.GLFW_KEY_F8) { bugReport(); return true; }
        if (k == GLFW.GLFW_KEY_ESCAPE) { if (mode == Mode.LOADING || mode == Mode.ERROR
                || mode == Mode.WELCOME) m_7379_(); else if (mode == Mode.PLAY) mode(Mode.PAUSE);
            else if (mode == Mode.PAUSE || mode == Mode.MAP) mode(Mode.PLAY);
            else if (mode == Mode.SETTINGS) mode(settingsReturn); else if (mode == Mode.CREDITS) mode(Mode.WELCOME); return true; }
        if (mode == Mode.PLAY && cinemaActive()) return true;
        // M toggles the map only on the legacy world, but the key is consumed either way.
        if (k == GLFW.GLFW_KEY_M && (mode == Mode.PLAY || mode == Mode.MAP)) { if (!world.imported()) mode(mode == Mode.PLAY ? Mode.MAP : Mode.PLAY); return true; }
        if (mode == Mode.PLAY) {
            if (k == GLFW.GLFW_KEY_F) { sim.flashlight = !sim.flashlight;
                if (worldJourney != null) WorldEntryBridge.flashlight(worldJourney, sim.flashlight); }
            if (k == GLFW.GLFW_KEY_V) cameraEquipped = !cameraEquipped;
            if (k == GLFW.GLFW_KEY_F2) capturePhoto();
            // E first tries a physical exit through the bridge, and interacts with the sim only
            // when the exit is not taken or there is no journey.
            if (k == GLFW.GLFW_KEY_E && (worldJourney == null || !WorldEntryBridge.tryPhysicalExit(worldJourney, sim))) sim.interact();
            if (k == GLFW.GLFW_KEY_F3) { config.showFps = !config.showFps; config.save(); }
            // F4 only toggles photo mode, which hides the HUD and the tape overlay; H toggles
            // showHud and saves it at once.
            if (k == GLFW.GLFW_KEY_F4) photo = !photo; if (k == GLFW.GLFW_KEY_H) { config.showHud = !config.showHud; config.save(); }
            return true;
        }
        return super.m_7933_(k, scan, mods);
    }
    @Override public boolean m_5534_(char ch, int mods) {
        if (commandInput != null) {
            // The opener is cleared on the first character after the prompt opens, so only that
            // one character can be swallowed.
            char opener = commandOpeningChar;
            commandOpeningChar = 0;
            if (ch == opener) return true; // swallow the key that opened the prompt
            return commandInput.m_5534_(ch, mods);
        }
        return super.m_5534_(ch, mods);
    }

    /**
     * Replies are shown only within 10 seconds after a command is sent, trimmed to the screen
     * width with a floor of 100 px, and stay for 8 seconds.
     */
    public void commandMessage(Component message) {
        if (System.nanoTime() < commandFeedbackUntil) {
            diagnosticToast = f_96547_.m_92834_(message.getString(),
                    Math.max(100, f_96543_ - 24));
            diagnosticToastUntil = System.nanoTime() + 8_000_000_000L;
        }
    }

    /**
     * mouseKnown is reset so the first look event after the prompt closes does not turn the camera
     * by the distance the cursor moved meanwhile.
     */
    private void closeCommand() {
        commandInput = null;
        mouseKnown = false;
        captureCursor(mode == Mode.PLAY);
    }
    /**
     * Saves first, then either quits the journey through the bridge or returns to the parent
     * screen.
     */
    @Override public void m_7379_() { if (sim != null) save(); if (worldJourney != null)
        WorldEntryBridge.quitToTitle(worldJourney, sim); else f_96541_.m_91152_(parent); }

    /**
     * The cinematic is closed on every call, but the rest runs only once because of closed. A map
     * load still in progress is closed when it completes, since the screen no longer owns it. Swap
     * interval is reset from f_96541_.f_91066_.
     */
    @Override public void m_7861_() {
        if (arrivalCinematic != null) { arrivalCinematic.close(); arrivalCinematic = null; }
        if (closed) return;
        closed = true;
        captureCursor(false); if (sim != null) save(); if (config != null) config.save();
        if (audio != null) audio.close(); if (renderer != null) renderer.close();
        if (importedMap != null) {
            try { importedMap.close(); } catch (Exception e) { recordFailure("imported_close", e); }
        }
        if (mapLoading != null) {
            mapLoading.thenAccept(map -> { try { map.close(); } catch (Exception e) {
                System.err.println("[Backrooms] Map close: " + e); } });
            mapLoading = null;
        }
        if (diagnostics != null) diagnostics.close();
        GLFW.glfwSwapInterval(f_96541_.f_91066_.m_231817_().m_231551_() ? 1 : 0);
    }

    /**
     * A Button whose drawing is handed to BackroomsUi.button, so engine menus share its look while
     * keeping Button's click handling.
     */
    private static final class EngineButton extends Button {
        EngineButton(int x, int y, int width, int height, Component text, OnPress action) {
            super(x, y, width, height, text, action, f_252438_);
        }

        @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY,
                                           float partialTick) {
            BackroomsUi.button(graphics, this);
        }
    }
}

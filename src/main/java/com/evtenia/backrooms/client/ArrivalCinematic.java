/*
 * Plays the arrival film from one clock: advance moves elapsed time forward, asks
 * CinematicTimeline which cues the step crossed, and starts the intro, opening or end track at the
 * matching offset, while frame, draw and render read the same clock to choose cards, letterbox
 * bars or the engine scene. At most one CinematicSound is live; play and stopTrack replace it, and
 * streamingStarted marks it started so advance can let the clock run. Any movie or audio error
 * makes advance jump to the end. prepare must run before render when no bundled movie is found,
 * and close releases the track, renderer and movie.
 */
package com.evtenia.backrooms.client;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.platform.Window;
import com.evtenia.backrooms.Backrooms;
import com.evtenia.backrooms.engine.CinematicTimeline;
import com.evtenia.backrooms.engine.OpeningCameraPath;
import com.evtenia.backrooms.engine.OpeningClarkPath;
import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;
import com.evtenia.backrooms.render.EngineRenderer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Deterministic presentation controller for the arrival film. */
public final class ArrivalCinematic implements AutoCloseable {
    /**
     * Length in seconds that the camera and actor paths are authored against; openingTime scales
     * local time by this over arrivalDuration, so a 164.04-second arrival plays the paths at
     * double speed.
     */
    public static final double DEFAULT_ARRIVAL_DURATION = 328.0780780780781;

    /**
     * Card textures used by nativeCard; TITLE is drawn for the BACKROOMS card.
     */
    private static final ResourceLocation ASYNC =
            new ResourceLocation(Backrooms.ID, "textures/cinematic/async_card.png");
    private static final ResourceLocation DATE =
            new ResourceLocation(Backrooms.ID, "textures/cinematic/date_card.png");
    private static final ResourceLocation TITLE =
            new ResourceLocation(Backrooms.ID, "textures/gui/menu_title.png");

    private final SoundManager sounds;
    private final double arrivalDuration;
    private float volume;
    private double elapsed;
    /**
     * Starts below zero so the first cue interval begins before time zero; while negative it also
     * tells advance that no cue has run yet, so generation or mute changes don't start a track
     * early.
     */
    private double previousCueTime = -1.0;
    private boolean paused;
    private boolean closed;
    private CinematicSound track;
    /**
     * Counts tracks that play actually submitted; muted or missing sounds are not counted.
     */
    private int tracksStarted;
    private Simulation scene;
    private EngineRenderer renderer;
    private BundledCinematicMovie movie;
    /**
     * Audio session seen at construction; when CinematicAudioEvents.generation() moves on, advance
     * restarts the track at the current clock.
     */
    private int soundGeneration = CinematicAudioEvents.generation();
    private boolean audioMuted;
    /**
     * Empty means no audio failure; any other text makes the next advance skip to the end and is
     * reported first by renderError.
     */
    private String audioFailure = "";

    public ArrivalCinematic() { this(DEFAULT_ARRIVAL_DURATION, 0.7f); }
    public ArrivalCinematic(float volume) { this(DEFAULT_ARRIVAL_DURATION, volume); }

    public ArrivalCinematic(double arrivalDuration, float volume) {
        // Runs before any field is assigned, so an exception it raises for this duration leaves no
        // half-built object.
        CinematicTimeline.totalDuration(arrivalDuration);
        this.arrivalDuration = arrivalDuration;
        // Non-finite input falls back to 0.7; other values are clamped, so 1.5 becomes 1 and -0.2
        // becomes 0.
        this.volume = Float.isFinite(volume) ? Math.max(0f, Math.min(1f, volume)) : 0.7f;
        sounds = Minecraft.m_91087_().m_91106_();
    }

    /** Advances the same cue scheduler that places intro, opening, and end audio. */
    public void advance(double dt, boolean suspend) {
        // Does nothing once closed or finished; a bad dt is rejected only while the film is still
        // running.
        if (closed || finished()) return;
        if (!Double.isFinite(dt) || dt < 0) throw new IllegalArgumentException("Invalid cinematic delta");
        // Acts only on a change of state, forwarding the pause to the live track's flag and to the
        // sound manager.
        if (paused != suspend) {
            paused = suspend;
            if (track != null) track.pauseRequested = paused;
            if (paused) sounds.m_120391_(); else sounds.m_120407_();
        }
        // A movie or audio error jumps to the end instead of leaving the film stuck on a frame.
        if (movie != null && !movie.error().isBlank()) { skip(); return; }
        if (!audioFailure.isBlank()) { skip(); return; }
        int generation = CinematicAudioEvents.generation();
        // A new audio session drops the old stream, so the track is rebuilt at the clock's
        // position, but only after the first cue has run.
        if (soundGeneration != generation) {
            soundGeneration = generation;
            if (previousCueTime >= 0) restartTrackAtClock();
        }
        // play returns without a track while master volume is zero and records that in audioMuted;
        // when the mute state flips, the track is rebuilt so sound rejoins in sync.
        if (previousCueTime >= 0 && masterMuted() != audioMuted) restartTrackAtClock();
        if (track != null) {
            if (!track.failure.isBlank()) { audioFailure = track.failure; skip(); return; }
            // A track that has not started within 15 seconds (15,000,000,000 ns) counts as a
            // failure.
            if (!track.started && System.nanoTime() - track.createdAt > 15_000_000_000L) {
                audioFailure = "Opening audio could not start"; skip(); return;
            }
            // The clock holds while paused or while the track is still buffering, so picture waits
            // for sound.
            if (paused || !track.started) return;
            // On the first step after the track starts, dt is cut to the real time since start: a
            // 0.5 s step after a slow load that started 0.02 s ago advances only 0.02 s, keeping
            // picture and audio aligned.
            if (!track.startConsumed) {
                long actual = Math.max(0, System.nanoTime() - track.startedAt);
                dt = Math.min(dt, actual * 1.0e-9);
                track.startConsumed = true;
            }
        }
        if (paused) return;
        // Clamped to the total duration, so a huge dt lands exactly on the end.
        elapsed = Math.min(CinematicTimeline.totalDuration(arrivalDuration), elapsed + dt);
        // Cue bits cover previousCueTime up to elapsed; storing elapsed afterwards makes each cue
        // fire once.
        int cues = CinematicTimeline.eventsBetween(previousCueTime, elapsed, arrivalDuration);
        previousCueTime = elapsed;
        // The offset is elapsed itself, so a step that jumps into the middle of the intro starts
        // its audio at that point.
        if ((cues & CinematicTimeline.INTRO_STARTED) != 0 && elapsed < CinematicTimeline.INTRO_DURATION) {
            play("cinematic_intro", elapsed);
        }
        if ((cues & CinematicTimeline.ARRIVAL_STARTED) != 0 && frame().worldVisible()) {
            play("cinematic_opening", openingTime());
        }
        // The end track's offset is time past intro plus arrival: 2 s beyond that sum starts the
        // end audio 2 s in.
        if ((cues & CinematicTimeline.END_STARTED) != 0 && !finished()) {
            play("cinematic_end",
                    elapsed - CinematicTimeline.INTRO_DURATION - arrivalDuration);
        }
        if ((cues & CinematicTimeline.COMPLETE) != 0) stopTrack();
        // Each step asks the movie for the frame at the rescaled opening time.
        if (movie != null && frame().worldVisible()) movie.request(openingTime());
    }

    public CinematicTimeline.Frame frame() {
        return CinematicTimeline.frame(elapsed, arrivalDuration);
    }

    public boolean finished() { return frame().finished(); }
    public double elapsed() { return elapsed; }

    /**
     * Stops audio, undoes a pause and jumps to the end; setting previousCueTime to the same value
     * leaves an empty cue interval, so skipped cues never play.
     */
    public void skip() {
        if (closed) return;
        stopTrack();
        if (paused) { sounds.m_120407_(); paused = false; }
        elapsed = CinematicTimeline.totalDuration(arrivalDuration);
        previousCueTime = elapsed;
    }

    /**
     * Same clamping as the constructor, applied at once to a live track.
     */
    public void volume(float value) {
        volume = Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0.7f;
        if (track != null) track.gain(volume);
    }

    public float trackVolume() { return track == null ? 0f : track.m_7769_(); }
    public int tracksStarted() { return tracksStarted; }
    public record AudioStatus(int generation, int trackGeneration, int tracksStarted,
                              boolean buffering, boolean sourceStarted,
                              boolean paused, double offsetSeconds) {}

    /** Immutable snapshot of the audio state. */
    public AudioStatus audioStatus() {
        // trackGeneration is -1 without a track; buffering means a track exists but streaming has
        // not begun.
        return new AudioStatus(soundGeneration, track == null ? -1 : track.generation,
                tracksStarted, track != null && !track.started,
                track != null && track.started, paused,
                track == null ? 0.0 : track.offset);
    }

    /** Opens the bundled movie if present, otherwise builds the scene and renderer for the world interval. */
    public void prepare(EngineConfig config) throws Exception {
        // Repeated calls do nothing; a bundled movie takes priority, and the engine scene is built
        // only when none is found, with encounters turned off.
        if (renderer != null || movie != null) return;
        movie = BundledCinematicMovie.openIfPresent();
        if (movie != null) return;
        World interior = World.openingCinematic();
        scene = Simulation.sharedPlayerBody(interior);
        scene.setEncountersEnabled(false);
        renderer = new EngineRenderer(scene.world, config);
    }

    public double openingTime() {
        // Example: local time 10 s with a 164.04 s arrival gives 10 × 328.08 / 164.04 = 20 s on
        // the authored paths.
        return frame().localTime() * DEFAULT_ARRIVAL_DURATION / arrivalDuration;
    }

    public OpeningCameraPath.Pose openingPose() {
        return OpeningCameraPath.at(openingTime());
    }

    public OpeningClarkPath.Pose clarkPose() {
        return OpeningClarkPath.at(openingTime());
    }

    public String renderError() {
        if (!audioFailure.isBlank()) return audioFailure;
        if (movie != null) return movie.error();
        return renderer == null ? "" : renderer.modelError;
    }
    public int drawCalls() { return movie != null ? 1 : renderer == null ? 0 : renderer.drawCalls; }
    public int triangles() { return movie != null ? 2 : renderer == null ? 0 : renderer.triangles; }
    public boolean bundledMovie() { return movie != null; }
    public int movieFrame() { return movie == null ? -1 : movie.uploadedFrame(); }

    /** Authored camera whose horizontal angle widens to fill screens wider than the film frame. */
    public EngineRenderer.CameraPose cameraPose(Simulation unused, float fov) {
        // Returns null when closed, outside the world interval or finished.
        if (closed || !frame().worldVisible() || finished()) return null;
        OpeningCameraPath.Pose p = openingPose();
        Window window = Minecraft.m_91087_().m_91268_();
        // Window aspect, with height floored at 1 to avoid dividing by zero.
        double output = window.m_85441_() / (double) Math.max(1, window.m_85442_());
        double source = p.shot() == OpeningCameraPath.Shot.CRT_ROOM
                ? 1.8497109826589595 : 1.3333333333333333;
        // fit is never below 1, so the lens only widens: a 16:9 window against a 4:3 shot gives
        // fit 1.333, and a 90° horizontal angle becomes 2 × atan(tan 45° × 1.333) ≈ 106.3°.
        double fit = Math.max(1.0, output / source);
        float lensFov = (float) Math.toDegrees(2 * Math.atan(
                Math.tan(Math.toRadians(p.horizontalFov()) * 0.5) * fit));
        return new EngineRenderer.CameraPose(p.x(), p.y(), p.z(), p.yaw(), p.pitch(),
                p.roll(), lensFov);
    }

    /**
     * Nothing is drawn here for a bundled movie or during a blue-signal shot; draw covers those
     * cases.
     */
    public void render(EngineConfig config, float adaptiveScale) {
        if (movie != null) return;
        if (closed || !frame().worldVisible() || openingPose().blueSignal()) return;
        // Reached only when prepare built no renderer and found no movie.
        if (renderer == null) throw new IllegalStateException("Opening set was not prepared");
        // Scene time, actor pose and camera all use openingTime, so simulation and presentation
        // share the movie clock.
        scene.time = openingTime();
        OpeningClarkPath.Pose actor = clarkPose();
        // A hidden actor passes null to the renderer's cinematicClark.
        renderer.cinematicClark(actor.visible() ? new EngineRenderer.CinematicClark(
                actor.animation(), actor.animationTime(), actor.height()) : null);
        scene.clarkX = actor.x(); scene.clarkY = actor.y(); scene.clarkZ = actor.z();
        scene.clarkYaw = actor.yaw(); scene.clarkAwake = actor.visible();
        scene.clarkMoving = actor.visible();
        renderer.cinematicCamera(cameraPose(scene, config.fov));
        // Presentation and simulation share the movie clock.
        renderer.presentation((float) scene.time, 0f, 0f, 0f, 0f);
        renderer.render(scene, config, (float) scene.time, 1.62f, false, 0f, adaptiveScale);
    }

    /**
     * Inside the world interval this draws the movie or letterbox bars over the rendered scene;
     * otherwise a black screen with the current card or tracking noise.
     */
    public void draw(GuiGraphics g, int width, int height) {
        if (closed || width <= 0 || height <= 0) return;
        CinematicTimeline.Frame f = frame();
        if (f.worldVisible()) {
            if (movie != null) { movie.draw(g, width, height, openingTime()); return; }
            OpeningCameraPath.Pose p = openingPose();
            // Blue-signal shots fill the whole screen with a solid colour, since render skips the
            // engine for them.
            if (p.blueSignal()) g.m_280509_(0, 0, width, height, 0xFF090BBB);
            double source = p.shot() == OpeningCameraPath.Shot.CRT_ROOM
                    ? 1.8497109826589595 : 1.3333333333333333;
            // Example: 1920×1080 with a 4:3 shot gives frameW = min(1920, 1440) = 1440 and frameH
            // = min(1080, 2560) = 1080, so x = 240 and y = 0: side bars only.
            int frameW = Math.min(width, (int) Math.round(height * source));
            int frameH = Math.min(height, (int) Math.round(width / source));
            int x = (width - frameW) / 2;
            int y = (height - frameH) / 2;
            // Four black bars cover everything outside the centred frame; bars with zero thickness
            // draw nothing.
            g.m_280509_(0, 0, x, height, 0xFF000000);
            g.m_280509_(width - x, 0, width, height, 0xFF000000);
            g.m_280509_(0, 0, width, y, 0xFF000000);
            g.m_280509_(0, height - y, width, height, 0xFF000000);
            return;
        }
        g.m_280509_(0, 0, width, height, 0xFF000000);
        switch (f.card()) {
            case ASYNC -> nativeCard(g, ASYNC, width, height, 1998, 1080, 1.0);
            case DATE -> nativeCard(g, DATE, width, height, 1998, 1080, 1.0);
            case BACKROOMS -> nativeCard(g, TITLE, width, height, 793, 315, 0.52);
            case NONE -> tracking(g, width, height, f.trackingIntensity());
            default -> {}
        }
    }

    private void nativeCard(GuiGraphics g, ResourceLocation asset, int screenW, int screenH,
                            int assetW, int assetH, double maxWidthFraction) {
        // Fits the asset within maxWidthFraction of the screen width and the full height: the
        // 793×315 title on 1920×1080 at 0.52 takes min(1.259, 3.429), giving about 998×397.
        double scale = Math.min(screenW * maxWidthFraction / assetW, screenH / (double) assetH);
        // Sizes are floored at 1 pixel so tiny screens still get a valid blit.
        int w = Math.max(1, (int) Math.round(assetW * scale));
        int h = Math.max(1, (int) Math.round(assetH * scale));
        g.m_280411_(asset, (screenW - w) / 2, (screenH - h) / 2, w, h,
                0, 0, assetW, assetH, assetW, assetH);
    }

    private void tracking(GuiGraphics g, int width, int height, double intensity) {
        // Below 0.1 intensity no streaks are drawn.
        if (intensity < 0.1) return;
        // Streak layout depends only on elapsed, at 30 ticks per second, so it is steady within a
        // tick and repeats for the same time.
        int tick = (int) (elapsed * 30.0);
        int left = (int) Math.round(width * 0.136);
        int right = width - left;
        // The band moves 17 rows per tick and wraps at the screen height; each streak sits within
        // 16 rows of it.
        int rollingBand = Math.floorMod(tick * 17, height);
        // 58 streaks per frame, kept between margins of 13.6% of the width on each side.
        for (int i = 0; i < 58; i++) {
            int seed = hash(tick * 1103 + i * 7919);
            int span = Math.max(2, (right - left) / 2);
            int x = left + Math.floorMod(seed, Math.max(1, right - left));
            int y = Math.floorMod(
                    rollingBand + (hash(seed) & 31) - 16, height);
            int w = 2 + Math.floorMod(hash(seed + 41), span);
            // Alpha is intensity times 28 to 147, since the floorMod yields 0 to 119.
            int alpha = (int) (intensity * (28 + Math.floorMod(seed >>> 8, 120)));
            g.m_280509_(x, y, Math.min(right, x + w), Math.min(height, y + 1),
                    (alpha << 24) | 0xD1D1CC);
        }
    }

    /**
     * A master volume at or below zero counts as muted.
     */
    private boolean masterMuted() {
        return Minecraft.m_91087_().f_91066_.m_92147_(SoundSource.MASTER) <= 0f;
    }

    /**
     * Chooses the segment from the clock alone: intro before INTRO_DURATION, opening until intro
     * plus arrival, then the end track unless finished.
     */
    private void restartTrackAtClock() {
        if (elapsed < CinematicTimeline.INTRO_DURATION) play("cinematic_intro", elapsed);
        else if (elapsed < CinematicTimeline.INTRO_DURATION + arrivalDuration) {
            play("cinematic_opening", openingTime());
        } else if (!finished()) {
            play("cinematic_end", elapsed - CinematicTimeline.INTRO_DURATION - arrivalDuration);
        }
    }

    /**
     * Stopping first keeps a single live track; while muted no track is created, but audioMuted is
     * still recorded for advance.
     */
    private void play(String id, double offset) {
        stopTrack(); audioMuted = masterMuted();
        if (audioMuted) return;
        ResourceLocation sound = new ResourceLocation(Backrooms.ID, id);
        // A missing sound sets audioFailure, which makes the next advance skip to the end.
        if (sounds.m_120384_(sound) == null) {
            audioFailure = "Missing cinematic sound: " + sound;
            System.err.println("[Backrooms] " + audioFailure);
            return;
        }
        // Starts with the current pause state so a track queued while paused stays paused once
        // streaming begins.
        track = new CinematicSound(sound, volume, offset, paused);
        sounds.m_120367_(track); tracksStarted++;
    }

    private void stopTrack() {
        // cancel runs before the stop so a load still in progress discards its stream instead of
        // handing it over.
        if (track != null) { track.cancel(); sounds.m_120399_(track); track = null; }
    }

    /**
     * Only CinematicSound instances are handled; a stale one is cancelled rather than marked
     * started.
     */
    static void streamingStarted(SoundInstance sound,
                                 Channel channel) {
        if (!(sound instanceof CinematicSound film)) return;
        if (film.obsolete()) { film.cancel(); channel.m_83679_(); return; }
        // Clearing ownedStream means the channel has claimed the stream, so a later cancel will
        // not abandon it.
        synchronized (film) { film.ownedStream = null; }
        // A pause requested before start is applied to the channel now.
        if (film.pauseRequested) channel.m_83677_();
        // startedAt is written before the volatile started flag, so a reader that sees started
        // also sees the start time.
        film.startedAt = System.nanoTime();
        film.started = true;
    }

    /**
     * One instance per play call; the volatile fields are written by the loader and streaming side
     * and read in advance, and ownedStream is guarded by the instance lock.
     */
    private static final class CinematicSound extends AbstractTickableSoundInstance {
        private final double offset;
        private final int generation = CinematicAudioEvents.generation();
        private final long createdAt = System.nanoTime();
        private volatile boolean pauseRequested;
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile long startedAt;
        private volatile String failure = "";
        private boolean startConsumed;
        private CinematicAudioStream ownedStream;
        CinematicSound(ResourceLocation id, float gain, double offset, boolean paused) {
            super(SoundEvent.m_262824_(id), SoundSource.MASTER, RandomSource.m_216327_());
            this.offset = offset; pauseRequested = paused; f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE; f_119578_ = false; f_119579_ = 0;
            f_119574_ = 1f; f_119573_ = gain;
        }

        @Override public CompletableFuture<AudioStream>
        getStream(SoundBufferLibrary buffers,
                  Sound sound,
                  boolean looping) {
            // Decoding and seeking to offset run on the Util executor, with obsolete passed so the
            // seek can stop early for a stale session.
            return buffers.m_120204_(sound.m_119790_(), false)
                    .<AudioStream>thenApplyAsync(stream -> {
                        try {
                            CinematicAudioStream positioned;
                            positioned = CinematicAudioStream.seek(stream, offset,
                                    this::obsolete);
                            // Under the lock either cancel finds ownedStream and abandons it, or
                            // this finds the sound obsolete and closes the stream, so no decoded
                            // stream is left behind.
                            synchronized (this) {
                                if (obsolete()) {
                                    positioned.close();
                                    throw new IOException(
                                            "Cinematic audio cancelled");
                                }
                                ownedStream = positioned;
                            }
                            return positioned;
                        } catch (Exception error) {
                            // Failures of a stale session are not recorded, so only the current
                            // track can make advance skip.
                            if (!obsolete()) {
                                failure = "Opening audio could not seek";
                            }
                            throw new CompletionException(error);
                        } catch (OutOfMemoryError error) {
                            if (!obsolete()) {
                                failure = "Opening audio: insufficient memory";
                            }
                            throw error;
                        }
                    }, Util.m_183991_())
                    .whenComplete((stream, error) -> {
                        // Fallback message when the load failed and no more specific failure was
                        // recorded.
                        if (error != null && !obsolete() && failure.isBlank()) {
                            failure = "Opening audio could not load";
                        }
                    });
        }

        /** True when this upload or decoded stream belongs to a previous audio session. */
        private boolean obsolete() {
            return cancelled || generation != CinematicAudioEvents.generation();
        }

        /** Marks queued loads worthless and closes a decoded stream that missed claim. */
        private void cancel() {
            CinematicAudioStream orphan;
            // The swap under the lock pairs with the claim in getStream; the stream is abandoned
            // outside the lock.
            synchronized (this) { cancelled = true; orphan = ownedStream; ownedStream = null; }
            if (orphan != null) try { orphan.abandonIfUnclaimed(); }
            catch (IOException ignored) {}
        }
        void gain(float value) { f_119573_ = value; }
        @Override public boolean m_7784_() { return true; }
        @Override public void m_7788_() {}
    }

    /**
     * Integer mixer that gives the tracking streaks fixed pseudo-random positions per tick and
     * index.
     */
    private static int hash(int value) {
        value ^= value >>> 16; value *= 0x7FEB352D; value ^= value >>> 15;
        value *= 0x846CA68B; return value ^ (value >>> 16);
    }

    /**
     * Repeated calls do nothing; a pause is undone so the sound manager is not left suspended.
     */
    @Override public void close() {
        if (closed) return; stopTrack();
        if (paused) { sounds.m_120407_(); paused = false; }
        if (renderer != null) { renderer.close(); renderer = null; }
        if (movie != null) { movie.close(); movie = null; }
        scene = null; closed = true;
    }
}

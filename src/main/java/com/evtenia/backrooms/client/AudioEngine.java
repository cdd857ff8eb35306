/*
 * Turns each frame of a Simulation into Minecraft sound instances. update drives the ambient
 * loops, Clark's steps and noises, the music cues and the poster greeting, while play maps
 * simulation events to one-shot sounds. Every sound is a Voice whose volume and listener-relative
 * direction are recomputed from the player's position and yaw, because the instances use no
 * built-in attenuation. Playing sounds are tracked in the loops map, the shots list and the music
 * and greeting fields, so stopOwned can stop all of them on pause, session reset or close.
 */
package com.evtenia.backrooms.client;

import com.evtenia.backrooms.engine.CavemanPoster;
import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** First-person soundscape: ambient loops, music cues and one-shot sounds. */
public final class AudioEngine implements AutoCloseable {
    private final SoundManager manager = Minecraft.m_91087_().m_91106_();
    /**
     * Looping voices keyed by the bare id without the backrooms: prefix; loop() creates,
     * repositions and removes the entries.
     */
    private final Map<String, Voice> loops = new HashMap<>();
    /**
     * One-shot voices in start order, capped at 48 by emit and pruned in update once they have
     * finished.
     */
    private final List<Voice> shots = new ArrayList<>();
    /**
     * The fixed seed gives a fresh engine the same sequence of pitch, variant and delay choices
     * for the same calls.
     */
    private final Random random = new Random(4819L);
    private boolean paused, closed;
    /**
     * clock advances only inside unpaused update calls and is the time base for every
     * Voice.started and every cooldown here; musicClock advances only while the player is alive
     * and unfinished.
     */
    private double clock, nextClarkNoise, clarkIntroUntil, musicClock;
    /** Menu music runs on its own clock. */
    private double menuClock;
    /**
     * The first random music cue is due at 500 seconds of musicClock; sightingCooldownUntil holds
     * back the next sighting cue for 30 seconds of clock.
     */
    private double nextMusicAt = 500, sightingCooldownUntil;
    private Voice menuMusic, randomMusic, sightingMusic, cavemanGreeting;
    private final CavemanPoster.Playback posterPlayback = new CavemanPoster.Playback();
    /**
     * -1 means no variant has played yet, so differentVariant may choose any of the three.
     */
    private int lastMusicVariant = -1, lastSightingVariant = -1;
    /**
     * Holds the previous frame's sighting result, so a sighting cue starts only on the frame Clark
     * becomes visible.
     */
    private boolean sawVisibleLast;
    private float fatigueMix;
    // A different simulation or simulation time running backwards resets the session and stops owned sounds.
    private Simulation activeSimulation;
    private double lastSimulationTime = Double.NaN;

    // Clark's footstep tracking: a step sound plays when his walk phase crosses a step interval.
    private long lastClarkStep = Long.MIN_VALUE;
    private double lastClarkStepX, lastClarkStepZ, lastClarkStepAt = Double.NEGATIVE_INFINITY;
    private boolean clarkWasAwake;
    private float recordedRoomMix;
    /** Called once for each sound id that the sound manager does not know. */
    private final Consumer<String> missingSound;
    /**
     * Holds the ids already passed to missingSound, so each id is reported once for the engine's
     * lifetime; resetSession does not clear it.
     */
    private final Set<String> reportedMissingSounds = new HashSet<>();

    /**
     * Without a callback, missing sounds are skipped silently; the callback itself must not be
     * null.
     */
    public AudioEngine() { this(id -> { }); }
    public AudioEngine(Consumer<String> missingSound) {
        this.missingSound = Objects.requireNonNull(missingSound);
        Minecraft.m_91087_().m_91397_().m_120186_();
    }

    /**
     * Call once per frame with the frame time in seconds. The session check runs first so a reset
     * clears state before the clocks advance, and the music and one-shots are updated before the
     * loops are restarted or repositioned.
     */
    public void update(Simulation sim, EngineConfig config, double dt) {
        if (closed || paused) return;
        // The 1e-8 slack keeps rounding noise from counting as time running backwards; a reset
        // stops every owned sound and zeroes the clocks.
        if ((activeSimulation != null && activeSimulation != sim) || sim.time + 1e-8 < lastSimulationTime) {
            resetSession();
        }
        activeSimulation = sim;
        lastSimulationTime = sim.time;
        // dt is clamped to 0..0.25, so a long stall advances the clocks and smoothing by at most a
        // quarter second per frame.
        dt = Math.max(0, Math.min(0.25, dt)); clock += dt;
        stopMenuMusic();
        updateMusic(sim, config, dt);
        updateCavemanPoster(sim, config);
        for (Iterator<Voice> it = shots.iterator(); it.hasNext(); ) {
            Voice voice = it.next();
            // A one-shot is dropped only when it is older than two seconds of clock and the
            // manager's m_120403_ check returns false; younger voices are kept and updated
            // regardless.
            if (clock - voice.started > 2 && !manager.m_120403_(voice)) { it.remove(); continue; }
            voice.update(sim, config);
        }
        String region = sim.world.region(sim.x, sim.y, sim.z);
        boolean caverns = region.contains("Caverns");
        // The region name picks the ambience: in Caverns the fluorescent hum gives way to
        // cave_ambient, and in Poolrooms or The Sunken Lounge it gives way to pool_ambient.
        boolean poolrooms = region.contains("Poolrooms") || region.equals("The Sunken Lounge");
        // In the recorded room the plain fluorescent hum fades down and the recorded hum fades in.
        boolean recordedRegion = !sim.world.imported() && sim.z >= 114 && sim.x >= 42;
        // Exponential approach toward 1 inside the recorded area and toward 0 outside it; at dt
        // 0.05 each frame closes about 7.7% of the gap (1 − e^−0.08).
        recordedRoomMix += ((recordedRegion ? 1 : 0) - recordedRoomMix) * (float)(1 - Math.exp(-dt * 1.6));
        loop("backrooms_ambient", true, 0.30F, sim.x, sim.eyeY(), sim.z, 0, sim, config);
        // At full recordedRoomMix the plain hum keeps 20% of its gain (0.30 × 0.2 = 0.06), while
        // the recorded hum reaches 0.38.
        loop("fluorescent_hum", !caverns && !poolrooms, 0.30F * (1F - 0.80F * recordedRoomMix),
            sim.x, sim.eyeY(), sim.z, 0, sim, config);
        loop("recorded_fluorescent_hum", recordedRoomMix > 0.001F, 0.38F * recordedRoomMix,
            sim.x, sim.eyeY(), sim.z, 0, sim, config);
        loop("cave_ambient", caverns, 0.75F, sim.x, sim.eyeY(), sim.z, 0, sim, config);
        loop("pool_ambient", poolrooms, 0.75F, sim.x, sim.eyeY(), sim.z, 0, sim, config);
        // Breathing follows stamina and is louder while sprinting.
        float fatigueTarget = sim.health > 0 && sim.clarkGrabTime < 0
            ? (float)(sim.sprinting ? 0.30 + 0.52 * (1 - sim.stamina) : Math.max(0, 0.50 - sim.stamina) * 1.15)
            : 0;
        // Rises faster (rate 1.2) than it falls (rate 0.55). Sprinting at stamina 0.5 targets 0.30
        // + 0.26 = 0.56, walking at stamina 0.2 targets 0.30 × 1.15 = 0.345, and walking at
        // stamina 0.5 or more targets 0.
        fatigueMix += (fatigueTarget - fatigueMix) * (float)(1 - Math.exp(-dt * (fatigueTarget > fatigueMix ? 1.2 : 0.55)));
        loop("exertion_breath", fatigueMix > 0.018F && sim.health > 0, 0.40F * fatigueMix,
            sim.x, sim.eyeY(), sim.z, 0, sim, config);
        Voice exertion = loops.get("exertion_breath");
        // Pitch rises with fatigue, up to 1.23 at fatigueMix 1; this runs after loop() so that the
        // voice exists whenever the loop is active.
        if (exertion != null) exertion.breathPitch(1 + fatigueMix * 0.23F);
        // Anchor the tree ambience to the tree prop when present, otherwise to its default spot in the built-in world.
        double tx = 17.5, ty = 2, tz = 37.5; boolean treeAnchored = !sim.world.imported();
        for (World.Prop prop : sim.world.props) {
            if (prop.model().equals("christmas_tree")) { tx = prop.x(); ty = prop.y() + 1; tz = prop.z(); treeAnchored = true; break; }
        }
        // The distance gate equals the 24-block range, so out of reach the loop is stopped rather
        // than kept at zero gain.
        loop("christmas_tree_ambient", treeAnchored && distance(sim, tx, ty, tz) < 24, 0.48F,
            tx, ty, tz, 24, sim, config);

        Simulation.StillLife redhead = null;
        // The first redhead figure in phase 1 or 2 carries the chase loop; figures in any other
        // phase leave it stopped.
        for (Simulation.StillLife figure : sim.stillLives) if ((figure.home.model().equals("redhead") || figure.home.model().equals("redhead_still_life"))
            && (figure.phase == 1 || figure.phase == 2)) { redhead = figure; break; }
        // With no figure the loop is inactive, so loop() removes it before the zero coordinates
        // are ever used.
        loop("redheaded_chase1", redhead != null && sim.health > 0, 0.85F,
            redhead == null ? 0 : redhead.x, redhead == null ? 0 : redhead.y + 1.4,
            redhead == null ? 0 : redhead.z, 30, sim, config);

        double dist = distance(sim, sim.clarkX, sim.clarkY + 1.5, sim.clarkZ);
        // On the frame Clark wakes, random noises are held back for at least 14 seconds.
        if (sim.clarkAwake && !clarkWasAwake) nextClarkNoise = Math.max(nextClarkNoise, clock + 14);
        clarkWasAwake = sim.clarkAwake;
        boolean movingClark = sim.clarkMoving;
        boolean attacking = sim.clarkAttackTime >= 0 || sim.clarkGrabTime >= 0 || sim.health <= 0;
        // During an attack, a grab or death, speech is cut and the noise timer is pushed to 14
        // seconds past clock on every frame, so noises resume only 14 seconds after the attack
        // ends.
        if (attacking) {
            interruptClarkSpeech();
            nextClarkNoise = Math.max(nextClarkNoise, clock + 14);
        }
        // The chase loop is quieter while the alert line plays.
        loop("chase1", sim.clarkAwake && sim.clarkAttackTime < 0 && sim.clarkGrabTime < 0
            && sim.health > 0 && !sim.finished, clock < clarkIntroUntil ? 0.22F : 0.65F,
            sim.clarkX, sim.clarkY + 1.5, sim.clarkZ, 0, sim, config);
        // The generator sits at the fixed point 85.5, 1.5, 70.5 and is heard within 26 blocks
        // while it runs.
        loop("generator_loop", sim.generatorOn && distance(sim, 85.5, 1.5, 70.5) < 26, 0.70F,
            85.5, 1.5, 70.5, 26, sim, config);
        // Walk time is quantised into 0.43-second steps, so a walk time of 0.9 gives step 2; a
        // step sound is considered only when this index changes.
        long step = (long)Math.floor(sim.clarkWalkTime / 0.43);
        // The first frame after construction or a reset only records a baseline, so no step plays
        // for walk time that had already built up.
        if (lastClarkStep == Long.MIN_VALUE) {
            lastClarkStep = step;
            lastClarkStepX = sim.clarkX;
            lastClarkStepZ = sim.clarkZ;
        }
        // The index always updates, but the position baseline moves only on a sounded step, so
        // small shuffles add up until travel reaches 0.34.
        if (step != lastClarkStep) {
            lastClarkStep = step;
            double travel = Math.hypot(sim.clarkX - lastClarkStepX, sim.clarkZ - lastClarkStepZ);
            // A step needs 0.34 blocks of horizontal travel since the last sounded step and at
            // least 0.30 seconds since that sound.
            if (movingClark && !attacking && !sim.finished
                && travel >= 0.34 && clock - lastClarkStepAt >= 0.30) {
                if (dist < 28) emit("backrooms:steps", 1, 0.96F + random.nextFloat() * 0.08F,
                    sim.clarkX, sim.clarkY + 0.2, sim.clarkZ, 28, sim, config);
                lastClarkStepAt = clock;
                lastClarkStepX = sim.clarkX;
                lastClarkStepZ = sim.clarkZ;
            }
        }
        if (sim.clarkAwake && !sim.finished) {
            // Matches on the sound path, so any of random_noise1 to random_noise10 still in the
            // shots list counts as active.
            boolean active = shots.stream().anyMatch(v -> v.m_7904_().m_135815_().startsWith("random_noise"));
            // Only one random Clark noise at a time, and not during the alert line.
            if (!attacking && clock >= Math.max(nextClarkNoise, clarkIntroUntil)
                && sim.scareFlash <= 0 && dist < 35 && !active) {
                // The next noise comes 14 to 26 seconds later, and the id picks one of ten
                // variants.
                nextClarkNoise = clock + 14 + random.nextDouble() * 12;
                emit("backrooms:random_noise" + (1 + random.nextInt(10)), 0.55F,
                    0.90F + random.nextFloat() * 0.2F, sim.clarkX, sim.clarkY + 1.5, sim.clarkZ, 35, sim, config);
            }
        }
    }

    /**
     * Plays the menu music loop. The gain is re-derived from the current volume each call, so
     * volume changes also scale the already-playing sound.
     */
    public void updateMenu(EngineConfig config, double dt) {
        if (closed) return;
        // menuClock keeps its own time: resetSession never zeroes it, and it advances here even
        // while the game update is paused.
        menuClock += Math.max(0, Math.min(0.25, dt));
        if (config.volume <= 0) { stopMenuMusic(); return; }
        // The same two-second rule applies here: a finished menu track is dropped and restarted
        // below.
        if (menuMusic != null && menuClock - menuMusic.started > 2 && !manager.m_120403_(menuMusic)) {
            stopMenuMusic();
        }
        // A new voice gets its gain set before it is handed to the manager, so it never starts at
        // a stale volume.
        boolean created = menuMusic == null;
        if (created) {
            if (!soundAvailable("backrooms:menu_pipes")) return;
            menuMusic = new Voice("backrooms:menu_pipes", true, 0.5F, 1, 0, 0, 0, 0, menuClock);
        }
        menuMusic.updateRelative(config);
        if (created) manager.m_120367_(menuMusic);
    }

    /** Safe to call even if menu music was never started. */
    public void stopMenuMusic() {
        if (menuMusic != null) { stop(menuMusic); menuMusic = null; }
    }

    /**
     * Starts a random music cue every 500 seconds of living play time, and a sighting cue when the
     * player first sees Clark while he is unaware.
     */
    private void updateMusic(Simulation sim, EngineConfig config, double dt) {
        // Each cue is cleared once it is older than two seconds and m_120403_ returns false, which
        // frees the slot for a new cue.
        if (randomMusic != null && clock - randomMusic.started > 2 && !manager.m_120403_(randomMusic)) { stop(randomMusic); randomMusic = null; }
        if (sightingMusic != null && clock - sightingMusic.started > 2 && !manager.m_120403_(sightingMusic)) { stop(sightingMusic); sightingMusic = null; }
        boolean alive = sim.health > 0 && !sim.finished;
        if (alive) musicClock += dt;
        if (alive && musicClock + 1e-8 >= nextMusicAt) {
            // Advances in 500-second steps until it passes musicClock, so a missed slot is skipped
            // rather than replayed. The slot passes unused if music is still playing or the volume
            // is zero.
            do nextMusicAt += 500; while (nextMusicAt <= musicClock + 1e-8);
            if (randomMusic == null && config.volume > 0) {
                int variant = differentVariant(lastMusicVariant);
                String id = "backrooms:random_music_" + (variant + 1);
                randomMusic = musicVoice(id, 0.36F, sim, config);
                if (randomMusic != null) lastMusicVariant = variant;
            }
        }

        boolean seen = alive && sim.playerSeesUnawareClark();
        // Clark waking, the player's death or a muted volume cuts a sighting cue at once.
        if ((sim.clarkAwake || !alive || config.volume <= 0) && sightingMusic != null) { stop(sightingMusic); sightingMusic = null; }
        if (seen && !sawVisibleLast && clock >= sightingCooldownUntil
            && sightingMusic == null && config.volume > 0) {
            int variant = differentVariant(lastSightingVariant);
            String id = "backrooms:clark_sighting_" + (variant + 1);
            sightingMusic = musicVoice(id, 0.62F, sim, config);
            // The variant and the 30-second cooldown are recorded only if the sound actually
            // started; a missing sound leaves both for the next sighting.
            if (sightingMusic != null) { lastSightingVariant = variant; sightingCooldownUntil = clock + 30; }
        }
        sawVisibleLast = seen;
        if (sightingMusic != null) sightingMusic.update(sim, config);
        if (randomMusic != null) {
            // Duck the music while Clark is awake or a sighting cue plays; stop it once the player is no longer alive.
            if (!alive) { stop(randomMusic); randomMusic = null; }
            else {
                // The gain is rewritten every frame: 0.10 while Clark is awake, 0.14 under a
                // sighting cue, and the base 0.36 otherwise.
                randomMusic.gain = sim.clarkAwake ? 0.10F : sightingMusic != null ? 0.14F : 0.36F;
                randomMusic.update(sim, config);
            }
        }
    }

    /** Picks one of three variants, never repeating the previous one. */
    private int differentVariant(int previous) {
        // With a previous variant it draws from the other two, so previous 1 maps raw 0 to 0 and
        // raw 1 to 2; with no previous variant it draws from all three.
        int raw = random.nextInt(previous < 0 ? 3 : 2);
        return previous >= 0 && raw >= previous ? raw + 1 : raw;
    }

    /** Plays the poster greeting near the caveman poster, gated by the poster's playback state. */
    private void updateCavemanPoster(Simulation sim, EngineConfig config) {
        World.Prop poster = null;
        for (World.Prop prop : sim.world.props) {
            if (prop.model().equals("caveman_poster")) { poster = prop; break; }
        }
        if (poster == null || config.volume <= 0) { stopCaveman(); return; }
        if (cavemanGreeting != null && clock - cavemanGreeting.started > 2
            && !manager.m_120403_(cavemanGreeting)) stopCaveman();
        double sourceY = poster.y() + 1.15;
        // Uses the same falloff curve as Voice.update with a 10-block range: at 5 blocks 0.5^1.4 ≈
        // 0.38, so the gain is about 0.625 × volume × 0.38.
        double attenuation = Math.pow(Math.max(0, 1 - distance(sim, poster.x(), sourceY, poster.z()) / 10), 1.4);
        double effectiveGain = 0.625F * config.volume * attenuation;
        // posterPlayback.start is asked only when the greeting would be audible and the sound
        // exists, so neither a silent frame nor a missing sound reaches it.
        if (effectiveGain >= 0.002 && soundAvailable("backrooms:cave_man_poster_greetings")
            && posterPlayback.start(clock, true, cavemanGreeting != null)) {
            cavemanGreeting = new Voice("backrooms:cave_man_poster_greetings", false,
                0.625F, 1, poster.x(), sourceY, poster.z(), 10, clock);
            cavemanGreeting.update(sim, config);
            manager.m_120367_(cavemanGreeting);
        }
        if (cavemanGreeting != null) cavemanGreeting.update(sim, config);
    }

    private void stopCaveman() {
        if (cavemanGreeting != null) { stop(cavemanGreeting); cavemanGreeting = null; }
    }

    /**
     * True only while a greeting voice is held and the manager's m_120403_ check accepts it.
     */
    boolean cavemanPlaybackActive() { return cavemanGreeting != null && manager.m_120403_(cavemanGreeting); }

    /**
     * Stops the owned sounds and returns timers, cooldowns, smoothing and step tracking to their
     * starting values; menuClock and the missing-sound reports are kept.
     */
    private void resetSession() {
        stopOwned();
        sightingCooldownUntil = 0; clarkIntroUntil = 0; nextClarkNoise = 0; musicClock = 0; clock = 0;
        posterPlayback.reset();
        nextMusicAt = 500; lastClarkStep = Long.MIN_VALUE; sawVisibleLast = false; clarkWasAwake = false;
        fatigueMix = 0; recordedRoomMix = 0;
        lastClarkStepAt = Double.NEGATIVE_INFINITY; lastSightingVariant = -1; lastMusicVariant = -1;
    }

    /** Starts a music voice at the listener, or returns null if the sound is missing. */
    private Voice musicVoice(String id, float gain, Simulation sim, EngineConfig config) {
        // Music voices sit at the listener with range 0, so they play at their full gain with the
        // fixed forward direction.
        if (!soundAvailable(id)) return null;
        Voice voice = new Voice(id, false, gain, 1, sim.x, sim.eyeY(), sim.z, 0, clock);
        voice.update(sim, config);
        manager.m_120367_(voice); return voice;
    }

    /**
     * Only events of type sound or jumpscare are voiced. Unless a case overrides them, pitch
     * varies from 0.95 to 1.05, the source is the event position with a 24-block range, and the
     * gain is the event volume.
     */
    public void play(Simulation.Event event, Simulation sim, EngineConfig config) {
        if (closed || paused || !(event.type().equals("sound") || event.type().equals("jumpscare"))) return;
        String id; float pitch = 0.95F + random.nextFloat() * 0.1F; double x = event.x(); double y = event.y();
        double z = event.z(); float range = 24; float gain = event.volume();
        switch (event.id()) {
            case "fluorescent_hum", "christmas_tree_ambient_sound", "christmas_tree_ambient",
                 "pool_ambient", "cave_ambient", "redheaded_chase1" -> {
                // These are played by the ambient loops instead.
                return;
            }
            case "footstep" -> {
                // The block code under the player's feet picks the step: 2 gives the carpet step,
                // 4 and 12 the wood step, 5 to 7 the stone step, and any other code the wool step.
                int block = sim.world.get((int)Math.floor(sim.x), (int)Math.floor(sim.y - 0.1), (int)Math.floor(sim.z));
                // Imported worlds ignore the block and use the region instead: Poolrooms gives 7
                // (stone), and anywhere else gives 2 (carpet).
                if (sim.world.imported()) block = sim.world.region(sim.x, sim.y, sim.z).contains("Poolrooms") ? 7 : 2;
                id = switch (block) { case 2 -> "backrooms:carpet_step"; case 4, 12 -> "minecraft:block.wood.step";
                    case 5, 6, 7 -> "minecraft:block.stone.step"; default -> "minecraft:block.wool.step"; };
                range = 0;
            }
            case "water_step" -> { id = "minecraft:entity.generic.swim"; pitch = 1.15F; range = 0; }
            case "jump" -> { id = "minecraft:block.wool.fall"; range = 0; }
            case "place", "break" -> { return; }
            case "body_impact" -> { id = "minecraft:entity.player.hurt"; pitch = 0.75F; range = 0; }
            case "television" -> { id = "minecraft:block.lever.click"; pitch = 0.72F; gain *= 0.4F; range = 12; }
            case "generator" -> { id = "minecraft:block.piston.extend"; range = 0; pitch = 0.65F; }
            case "exit" -> { id = "minecraft:block.iron_door.open"; range = 0; }
            case "archibald_wheelchair_activated", "archibald_activated" -> {
                id = "backrooms:archibald_activated"; pitch = 1F; range = 30;
            }
            case "statue" -> { id = "backrooms:cave_man_poster_alarm"; pitch = 1F; range = 24; gain *= 0.65F; }
            case "clark_alert" -> {
                if (sightingMusic != null) { stop(sightingMusic); sightingMusic = null; }
                id = "backrooms:spotted"; pitch = 1; range = 45;
                // The alert line replaces any sighting cue, quiets the chase loop for 11.42
                // seconds through clarkIntroUntil, and holds random noises until two seconds after
                // that.
                clarkIntroUntil = clock + 11.42;
                nextClarkNoise = Math.max(nextClarkNoise, clarkIntroUntil + 2);
            }
            case "clark_attack" -> {
                interruptClarkSpeech();
                // The chase loop stops here; update keeps it off for as long as clarkAttackTime is
                // set.
                Voice active = loops.remove("chase1");
                if (active != null) stop(active);
                nextClarkNoise = clock + 14;
                // The bite plays at the listener regardless of where the event happened.
                id = "backrooms:captain_clark_bite"; pitch = 1; range = 0; x = sim.x; y = sim.eyeY(); z = sim.z;
            }
            // Any other event id plays the backrooms sound of the same name at pitch 1 with the
            // default range.
            default -> { id = "backrooms:" + event.id(); pitch = 1; }
        }
        emit(id, gain, pitch, x, y, z, range, sim, config);
    }

    /**
     * Stops the random noises and the alert line by path, then clears clarkIntroUntil so the chase
     * loop returns to full gain.
     */
    private void interruptClarkSpeech() {
        for (Iterator<Voice> it = shots.iterator(); it.hasNext(); ) {
            Voice voice = it.next();
            String path = voice.m_7904_().m_135815_();
            if (path.startsWith("random_noise") || path.equals("spotted")) { stop(voice); it.remove(); }
        }
        clarkIntroUntil = 0;
    }

    /**
     * Zero volume or an unknown id drops the sound. Otherwise the gain is computed before the
     * voice starts, and a voice below 0.002, for example one beyond its range, is neither tracked
     * nor played.
     */
    private void emit(String id, float gain, float pitch, double x, double y, double z, float range, Simulation sim, EngineConfig config) {
        if (config.volume <= 0 || !soundAvailable(id)) return;
        // At 48 tracked shots, the oldest one is stopped to make room.
        if (shots.size() >= 48) stop(shots.remove(0));
        Voice voice = new Voice(id, false, gain, pitch, x, y, z, range, clock);
        voice.update(sim, config);
        if (!voice.isAudible()) return;
        shots.add(voice); manager.m_120367_(voice);
    }

    /** Starts, updates or stops the named looping sound. */
    private void loop(String id, boolean active, float gain, double x, double y, double z, float range, Simulation sim, EngineConfig config) {
        // An inactive or muted loop is stopped and forgotten, so turning it back on creates a
        // fresh voice.
        if (!active || config.volume <= 0) { Voice old = loops.remove(id); if (old != null) stop(old); return; }
        Voice voice = loops.get(id);
        // A loop older than two seconds that m_120403_ rejects is replaced by a new voice on this
        // same frame.
        if (voice != null && clock - voice.started > 2 && !manager.m_120403_(voice)) { stop(voice); loops.remove(id); voice = null; }
        boolean fresh = voice == null;
        if (fresh) {
            if (!soundAvailable("backrooms:" + id)) return;
            voice = new Voice("backrooms:" + id, true, gain, 1, x, y, z, range, clock);
            loops.put(id, voice);
        }
        // Gain and position are refreshed every frame, which lets callers move a loop's source or
        // fade it.
        voice.gain = gain; voice.worldX = x; voice.worldY = y; voice.worldZ = z;
        voice.update(sim, config);
        if (fresh) manager.m_120367_(voice);
    }

    /** Unknown sounds are skipped; the first miss per id is reported. */
    private boolean soundAvailable(String id) {
        if (manager.m_120384_(new ResourceLocation(id)) != null) return true;
        // A missing id returns false on every call, but missingSound is called only the first
        // time.
        if (reportedMissingSounds.add(id)) missingSound.accept(id);
        return false;
    }

    public void setPaused(boolean value) {
        if (paused == value) return;
        paused = value;
        // Pausing stops all owned sounds and resets the poster playback; unpausing starts nothing
        // itself, and the next update recreates the loops.
        if (value) { stopOwned(); posterPlayback.reset(); }
    }

    private void stop(Voice voice) { voice.shutdown(); manager.m_120399_(voice); }

    private void stopOwned() {
        stopCaveman();
        for (Voice voice : loops.values()) stop(voice);
        loops.clear();
        for (Voice voice : shots) stop(voice);
        shots.clear();
        stopMenuMusic();
        if (randomMusic != null) { stop(randomMusic); randomMusic = null; }
        if (sightingMusic != null) { stop(sightingMusic); sightingMusic = null; }
    }

    /**
     * Calling close again does nothing; once closed, update, play and updateMenu return at once.
     */
    @Override public void close() { if (!closed) { stopOwned(); closed = true; } }
    private static double distance(Simulation sim, double x, double y, double z) {
        double dx = x - sim.x, dy = y - sim.eyeY(), dz = z - sim.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * A sound instance whose volume and direction are set by the engine rather than by the
     * manager; started is the engine clock at creation and feeds the two-second pruning rule.
     */
    private static final class Voice extends AbstractTickableSoundInstance {
        float gain; final float range; final double started; double worldX, worldY, worldZ;
        Voice(String id, boolean loop, float gain, float pitch, double x, double y, double z,
              float range, double started) {
            super(SoundEvent.m_262824_(new ResourceLocation(id)), SoundSource.AMBIENT, RandomSource.m_216327_());
            this.f_119578_ = loop; this.f_119579_ = 0; this.f_119582_ = true;
            // Attenuation.NONE leaves all distance falloff to update.
            this.f_119580_ = SoundInstance.Attenuation.NONE; this.gain = gain; this.f_119574_ = pitch; this.range = range;
            this.started = started; this.worldX = x; this.worldY = y; this.worldZ = z;
        }
        /** Sets volume from distance and the listener-relative direction from the player's yaw. */
        void update(Simulation sim, EngineConfig config) {
            double dx = worldX - sim.x, dy = worldY - sim.eyeY(), dz = worldZ - sim.z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Range 0 means no falloff. Otherwise the factor is (1 − d/range)^1.4: range 24 at d
            // 12 gives 0.5^1.4 ≈ 0.379, and d at or beyond the range gives 0.
            float att = range <= 0 ? 1 : (float)Math.pow(Math.max(0, 1 - d / range), 1.4);
            f_119573_ = Math.max(0, Math.min(2, gain * config.volume * att));
            // With no range, or with the source almost at the eye, the direction is fixed at (0,
            // 0, -1).
            if (range <= 0 || d < 0.05) { f_119575_ = 0; f_119576_ = 0; f_119577_ = -1; return; }
            // The offset is rotated by the player's yaw and normalised; at yaw 0, a source 5
            // blocks along +z gives (0, 0, 1).
            f_119575_ = (dx * Math.cos(sim.yaw) + dz * Math.sin(sim.yaw)) / d;
            f_119576_ = dy / d;
            f_119577_ = (-dx * Math.sin(sim.yaw) + dz * Math.cos(sim.yaw)) / d;
        }
        void shutdown() { m_119609_(); }
        void updateRelative(EngineConfig config) {
            // Menu variant: no position, the gain clamped to 0..1 instead of 0..2, and the fixed
            // direction.
            f_119573_ = Math.max(0, Math.min(1, gain * config.volume));
            f_119575_ = 0; f_119576_ = 0; f_119577_ = -1;
        }
        void breathPitch(float value) { f_119574_ = value; }

        boolean isAudible() { return f_119573_ >= 0.002F; }

        /**
         * Returns the loop flag passed to the constructor; m_7788_ is left empty, so every change
         * comes from the engine's own update calls.
         */
        @Override public boolean m_7784_() { return f_119578_; }
        @Override public void m_7788_() { }
    }
}

/*
 * Records engine health for one play session as JSON Lines in a per-session directory, plus
 * numbered pretty-printed manual reports. The renderer calls sample each frame. Time comes from
 * summed, clamped frame durations, and played frames fill a ring of frame times. At most every
 * quarter second, or at once when a GL or model error arrives, sample rebuilds the state map and
 * runs range, bounds, budget and persistence checks. A failed check goes through issue, which
 * allows each code once per 30 elapsed seconds and appends a record carrying the current state.
 * Writes pass through append, which stops after an I/O failure or 5,000 records; close writes a
 * final summary record.
 */
package com.evtenia.backrooms.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EngineDiagnostics implements AutoCloseable {
    /**
     * HTML escaping is off so characters such as < and > in detail text stay literal on every
     * event-log line.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Path directory;
    private final Path log;
    /**
     * Holds the elapsed time at which each issue code was last logged; issue uses it to suppress
     * repeats within 30 seconds.
     */
    private final Map<String, Double> lastEvent = new HashMap<>();
    /**
     * Ring of the last 240 played frame durations in milliseconds; cursor is the next slot to
     * write and samples the filled count, capped at 240.
     */
    private final double[] frameTimes = new double[240];
    /**
     * Starts empty, so issues or reports raised before the first snapshot carry an empty state.
     */
    private Map<String, Object> state = Map.of();
    /**
     * Session time summed from clamped frame durations, not wall-clock time; every throttle and
     * persistence timer here uses it.
     */
    private double elapsed;
    private double nextSummary = 15.0;
    private double nextSnapshot;
    /**
     * NaN means no embedding is being timed; otherwise it holds the elapsed time at which the
     * current embedding began. The next field works the same way for unsupported Clark placement.
     */
    private double penetrationSince = Double.NaN;
    private double unsupportedClarkSince = Double.NaN;
    /**
     * -1 means no refresh seen yet; lightingRefresh ignores negative revisions, so this value can
     * never match a real one.
     */
    private long lightingRevision = -1L;
    private double lightingRefreshMs;
    private int lightingChunks;
    private int lightingDetailVertices;
    /**
     * events counts issues that passed the throttle, records counts log lines actually written,
     * and reportNumber numbers manual reports.
     */
    private int cursor, samples, events, records, reportNumber;
    private boolean closed, writeFailed;
    private String notice = "";

    public EngineDiagnostics(Path root, Map<String, Object> metadata) {
        // Colons and dots in the ISO-8601 instant become hyphens so the stamp can be used as a
        // directory name.
        String stamp = Instant.now().toString().replace(':', '-').replace('.', '-');
        directory = root.resolve("backrooms/diagnostics/session-" + stamp);
        log = directory.resolve("events.jsonl");
        // Only paths are built here; append creates the directory when it writes this first
        // record.
        append(Map.of("type", "session", "utc", Instant.now().toString(),
                "metadata", metadata,
                "scope", "Local engine checks; visual fidelity and every possible bug cannot be detected automatically."));
    }

    public Path directory() {
        return directory;
    }

    public int issueCount() {
        return events;
    }

    public String notice() {
        return notice;
    }

    public boolean available() {
        return !writeFailed;
    }

    /** Records the cost of a lighting refresh, once per revision. */
    public void lightingRefresh(long revision, double millis, int chunks, int vertices) {
        // A repeated revision is ignored, so each revision's cost is stored and possibly reported
        // once.
        if (closed || revision < 0L || revision == lightingRevision) return;
        lightingRevision = revision;
        lightingRefreshMs = millis;
        lightingChunks = chunks;
        lightingDetailVertices = vertices;
        if (millis > 50.0) {
            issue("WARNING", "lighting_refresh_stall", "Lighting refresh took " + Math.round(millis)
                    + " ms across " + chunks + " chunks and " + vertices + " detail vertices");
        }
    }

    /** Forces an immediate state snapshot. */
    public void captureNow(Simulation sim, int quality, int draws, int triangles, int glError, String modelError) {
        // Setting the next snapshot time to now forces the snapshot gate in sample to pass. With
        // frameSeconds 0 and playing false, elapsed and the frame ring stay unchanged, and the
        // persistence timers reset.
        nextSnapshot = elapsed;
        sample(sim, quality, draws, triangles, 0.0, false, glError, modelError);
    }

    private static Object number(double value) {
        // Gson by default refuses NaN and infinities, so such values are written as strings like
        // "NaN" and the record still serializes.
        return Double.isFinite(value) ? value : Double.toString(value);
    }

    public void sample(Simulation sim, int quality, int draws, int triangles, double frameSeconds,
                       boolean playing, int glError, String modelError) {
        if (closed) return;
        // Negative or non-finite durations add nothing, and each frame adds at most 2 s, so a long
        // pause cannot jump every timer forward at once.
        if (Double.isFinite(frameSeconds) && frameSeconds >= 0.0)
            elapsed += Math.min(frameSeconds, 2.0);
        if (playing && Double.isFinite(frameSeconds) && frameSeconds > 0.0) {
            frameTimes[cursor] = frameSeconds * 1000.0;
            cursor = (cursor + 1) % frameTimes.length;
            samples = Math.min(samples + 1, frameTimes.length);
            // The first 10 elapsed seconds are excluded so loading hitches are not flagged; after
            // that, any played frame over 250 ms is.
            if (elapsed > 10.0 && frameSeconds > 0.25) {
                issue("WARNING", "frame_stall", "Frame took " + Math.round(frameSeconds * 1000.0)
                        + " ms; possible loading or performance stall");
            }
        }

        // The rebuild is skipped until the quarter-second interval passes, unless a GL or model
        // error has to be reported now.
        if (elapsed < nextSnapshot && glError == 0 && (modelError == null || modelError.isBlank())) return;
        nextSnapshot = elapsed + 0.25;
        // A fresh map is built each snapshot; append serializes issues raised while it is being
        // filled at once, so they carry only the fields put so far.
        state = new LinkedHashMap<>();
        state.put("simulation_scope", sim.externalAuthority() ? "presentation_proxy" : "authoritative_singleplayer");
        state.put("authority_metrics_available", !sim.externalAuthority());
        if (sim.externalAuthority()) {
            state.put("unavailable_authority_metrics", List.of("void_recoveries", "safe_position_history",
                    "clark_route_points", "clark_searching", "clark_stalled_seconds", "clark_patrol_cells",
                    "clark_checkpoint_recoveries", "navigation_nodes_last_update", "double_sprint_cooldown"));
            state.put("scope_note", "Poses are interpolated server snapshots. Local navigation/history counters "
                    + "are not authoritative server measurements.");
        }
        state.put("simulation_seconds", number(sim.time));
        state.put("position", List.of(number(sim.x), number(sim.y), number(sim.z)));
        state.put("view", List.of(number(sim.yaw), number(sim.pitch)));
        state.put("velocity", List.of(number(sim.vx), number(sim.vy), number(sim.vz)));
        state.put("camera_eye_y", number(sim.eyeY()));
        state.put("clark", List.of(number(sim.clarkX), number(sim.clarkY), number(sim.clarkZ)));
        state.put("quality", quality);
        state.put("draws", draws);
        state.put("triangles", triangles);
        state.put("playing", playing);
        state.put("region", Double.isFinite(sim.x) && Double.isFinite(sim.y) && Double.isFinite(sim.z)
                ? sim.world.region(sim.x, sim.y, sim.z) : "Invalid position");
        state.put("crouching", sim.crouching);
        state.put("world_revision", sim.world.revision);
        state.put("lighting_refresh_revision", lightingRevision);
        state.put("lighting_refresh_ms", number(lightingRefreshMs));
        state.put("lighting_refresh_chunks", lightingChunks);
        state.put("lighting_refresh_detail_vertices", lightingDetailVertices);

        // The error value is shown in hexadecimal.
        if (glError != 0) issue("ERROR", "opengl_error", "OpenGL error 0x" + Integer.toHexString(glError));
        if (modelError != null && !modelError.isBlank())
            issue("ERROR", "model_error", modelError);
        // These values are tested as one group, and the loop stops at the first non-finite one, so
        // one snapshot raises at most one nonfinite_state issue.
        double[] finite = {sim.x, sim.y, sim.z, sim.vx, sim.vy, sim.vz, sim.yaw, sim.pitch,
                sim.eyeY(), sim.time, sim.clarkX, sim.clarkY, sim.clarkZ, sim.clarkYaw,
                sim.clarkWalkTime, sim.clarkGrabTime};
        for (double value : finite) {
            if (!Double.isFinite(value)) {
                issue("ERROR", "nonfinite_state", "Non-finite player/entity state");
                break;
            }
        }
        // Imported scenes are checked against their navigation columns; generated worlds
        // against their fixed bounds.
        if (sim.world.imported()) {
            if (!sim.world.navigationColumn(sim.x, sim.z, 0.0) || sim.world.belowWorld(sim.y))
                issue("ERROR", "outside_world", "Player position is outside the supported scene bounds");
        } else if (sim.x < 0 || sim.z < 0 || sim.x >= World.W || sim.z >= World.D
                || sim.y < -2 || sim.y > World.H + 2) {
            issue("ERROR", "outside_world", "Player position is outside the supported scene bounds");
        }
        if (quality < 0 || quality > 4 || draws < 0 || triangles < 0)
            issue("ERROR", "invalid_renderer_state", "Invalid quality or render counters");
        if (!Double.isFinite(sim.stamina) || sim.stamina < 0 || sim.stamina > 1)
            issue("ERROR", "invalid_stamina", "Stamina is outside its valid range");
        state.put("health", number(sim.health));
        state.put("grab_time", number(sim.clarkGrabTime));
        state.put("holding_player", sim.clarkHoldingPlayer());
        state.put("clark_attack_variant", sim.clarkAttackVariant);
        state.put("vertical_speed", number(sim.vy));
        if (!Double.isFinite(sim.health) || sim.health < 0 || sim.health > 100)
            issue("ERROR", "invalid_health", "Health is outside its valid range");
        state.put("stamina", number(sim.stamina));
        state.put("clark_yaw", number(sim.clarkYaw));
        state.put("clark_burst", sim.clarkBurst());
        state.put("void_recoveries", sim.voidRecoveryCount());
        state.put("safe_position_history", sim.safePositionCount());
        state.put("double_sprinting", sim.doubleSprinting);
        state.put("double_sprint_cooldown", number(sim.doubleSprintCooldown()));
        state.put("clark_sees_player", sim.clarkSeesPlayer());
        state.put("player_sees_unaware_clark", sim.playerSeesUnawareClark());
        state.put("clark_look_yaw", number(sim.clarkLookYaw()));
        state.put("clark_route_points", sim.clarkRoutePoints());
        state.put("clark_searching", sim.clarkSearching());
        state.put("clark_stalled_seconds", number(sim.clarkStalledSeconds()));
        state.put("clark_patrol_cells", sim.clarkPatrolCells());
        // Precedence is disabled, then grabbing (any non-negative grab time), then pursuing while
        // awake, otherwise patrolling.
        state.put("clark_mode", !sim.encountersEnabled() ? "disabled"
                : sim.clarkGrabTime >= 0.0 ? "grabbing" : sim.clarkAwake ? "pursuing" : "patrolling");
        state.put("locomotion_camera", List.of(number(sim.cameraBobY), number(sim.cameraSwayX),
                number(sim.cameraPitchOffset), number(sim.cameraWalkRoll), number(sim.cameraStairOffset)));
        state.put("clark_posture", sim.clarkPosture);
        state.put("clark_body_height", sim.clarkBodyHeight());
        state.put("clark_checkpoint_recoveries", sim.clarkPlacementRecoveries());
        state.put("navigation_nodes_last_update", sim.navigationExpandedThisUpdate());
        // Adds its fields to this same state map and may raise its own issues.
        captureSurfaceContacts(sim, playing);
        if (sim.navigationExpandedThisUpdate() > 160)
            issue("ERROR", "navigation_budget_exceeded", "Path search exceeded its bounded work for one rendered update");
        if (sim.clarkPosture < 0 || sim.clarkPosture > 2)
            issue("ERROR", "invalid_clark_posture", "Clark posture is outside its authored range");
        if (playing && sim.encountersEnabled() && sim.health > 0.0 && sim.clarkGrabTime < 0.0
                && sim.clarkAttackTime < 0.0 && sim.clarkStalledSeconds() > 5.0 && sim.clarkRoutePoints() > 1)
            issue("WARNING", "clark_route_stalled", "Clark has a route but has made no progress for five seconds");
        // Reported only as INFO, because the message itself allows that narrow refuges can
        // legitimately leave Clark with no route.
        if (playing && sim.clarkAwake && sim.clarkStalledSeconds() > 8.0 && sim.clarkRoutePoints() == 0
                && !sim.clarkSearching()) {
            issue("INFO", "clark_no_supported_route",
                    "No supported route for Clark's current body profile; narrow player refuges can cause this legitimately");
        }
        // Unsupported placement is only reported once it has lasted longer than a second.
        boolean clarkSupported = sim.clarkPlacementSupported();
        state.put("clark_supported_placement", clarkSupported);
        if (playing && sim.encountersEnabled() && sim.health > 0.0 && !clarkSupported) {
            // Example: unsupported first at elapsed 10.0 records the start, nothing is logged at
            // 10.9, and an error is logged at 11.1. A supported sample, or one taken while not
            // playing, clears the timer.
            if (Double.isNaN(unsupportedClarkSince)) unsupportedClarkSince = elapsed;
            else if (elapsed - unsupportedClarkSince > 1.0) {
                issue("ERROR", "clark_invalid_placement",
                        "Clark lacks floor support or intersects solid geometry; inspect the recorded position and route state");
            }
        } else unsupportedClarkSince = Double.NaN;
        int archibalds = 0;
        // Counts Archibald props by model name across every world prop on each snapshot.
        for (World.Prop prop : sim.world.props) if (prop.model().equals("archibald")) archibalds++;
        // The one-Archibald rule applies only to scenes that support Clark.
        if ((!sim.world.imported() || sim.world.importedGameplay.hasClark()) && archibalds != 1)
            issue("ERROR", "archibald_count", "Expected one Archibald; found " + archibalds);
        boolean embedded = bodyIntersects(sim);
        state.put("intersecting_geometry", embedded);
        // Brief embeddings are tolerated; only one lasting longer than half a second is reported.
        if (playing && sim.health > 0.0 && embedded) {
            // Same timing pattern as placement: the first embedded sample starts the timer, and a
            // later one more than 0.5 s after it logs the error.
            if (Double.isNaN(penetrationSince)) penetrationSince = elapsed;
            else if (elapsed - penetrationSince > 0.5)
                issue("ERROR", "body_inside_geometry", "Player remains more than two centimetres inside solid geometry");
        } else penetrationSince = Double.NaN;
        // The caps are 8 ripples, 64 debris pieces, 64 blood particles and 24 marks.
        if (sim.waterRipples.size() > 8 || sim.debris.size() > 64 || sim.blood.size() > 64
                || sim.bloodMarks.size() > 24)
            issue("ERROR", "transient_budget", "Transient simulation budget exceeded");

        // This runs only on samples that pass the snapshot gate; the next summary falls due 15
        // elapsed seconds later.
        if (elapsed >= nextSummary) {
            nextSummary = elapsed + 15.0;
            append(Map.of("type", "sample", "elapsed_seconds", elapsed, "state", state, "frames", frameSummary()));
        }
    }

    /** Checks whether the player's body box overlaps solid cells or obstacles. */
    private static boolean bodyIntersects(Simulation sim) {
        // Non-finite positions return false here; the nonfinite_state check reports them instead.
        if (!Double.isFinite(sim.x) || !Double.isFinite(sim.y) || !Double.isFinite(sim.z)) return false;
        // Generated worlds are only checked inside their fixed bounds; imported scenes may extend beyond them.
        if (!sim.world.imported()) {
            if (sim.x < 0 || sim.x >= World.W || sim.z < 0 || sim.z >= World.D
                    || sim.y < 0 || sim.y >= World.H) {
                // A position outside a generated world counts as not embedded, leaving it to the
                // outside_world check.
                return false;
            }
        }
        // The box is 0.52 wide in x and z and is shrunk by 0.02 at the feet and head. Example: x =
        // 5.1 gives 4.84 to 5.36, so cell columns 4 and 5 are tested.
        double radius = 0.26;
        double minX = sim.x - radius, maxX = sim.x + radius;
        double minZ = sim.z - radius, maxZ = sim.z + radius;
        double minY = sim.y + 0.02;
        double maxY = sim.y + sim.bodyHeight() - 0.02;
        // Floor, rather than truncation, keeps negative coordinates in imported scenes on the
        // correct cells.
        for (int x = (int) Math.floor(minX); x <= Math.floor(maxX); x++ )
            for (int y = (int) Math.floor(minY); y <= Math.floor(maxY); y++ )
                for (int z = (int) Math.floor(minZ); z <= Math.floor(maxZ); z++)
                    if (sim.world.solid(x, y, z)) return true;
        // When no solid cell overlaps, the same box is tested against the world's obstacles.
        return sim.world.intersectsObstacle(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Verifies small surface effects and entity metadata remain bounded without a renderer pass. */
    private void captureSurfaceContacts(Simulation sim, boolean playing) {
        state.put("blood_particles", sim.blood.size());
        state.put("blood_marks", sim.bloodMarks.size());
        // Uses the same limits as transient_budget but a separate code, so both can appear and are
        // throttled independently.
        if (sim.blood.size() > 64 || sim.bloodMarks.size() > 24)
            issue("ERROR", "contact_effect_budget", "Contact effects exceeded their bounded pool");
        // Checks at most the first 64 drops and stops at the first invalid one, so one pass raises
        // at most one issue.
        for (int i = 0, n = Math.min(64, sim.blood.size()); i < n; i++) {
            Simulation.BloodDrop drop = sim.blood.get(i);
            if (!Double.isFinite(drop.x) || !Double.isFinite(drop.y) || !Double.isFinite(drop.z)
                    || !Double.isFinite(drop.vx) || !Double.isFinite(drop.vy)
                    || !Double.isFinite(drop.vz) || !Double.isFinite(drop.size)
                    || drop.size <= 0.0 || !Double.isFinite(drop.life)) {
                issue("ERROR", "invalid_contact_effect",
                        "A blood particle has invalid position, velocity, size or lifetime");
                break;
            }
        }
        for (int i = 0, n = Math.min(24, sim.bloodMarks.size()); i < n; i++) {
            Simulation.BloodMark mark = sim.bloodMarks.get(i);
            // This is the squared length of the mark's normal, and it must be within 0.001 of 1.
            // Example: (0.6, 0.8, 0) gives 1.0 and passes; (0.5, 0.5, 0) gives 0.5 and is
            // reported.
            double length = mark.nx() * mark.nx()
                    + mark.ny() * mark.ny() + mark.nz() * mark.nz();
            if (!Double.isFinite(mark.x()) || !Double.isFinite(mark.y())
                    || !Double.isFinite(mark.z()) || !Double.isFinite(length)
                    || Math.abs(length - 1.0) > 0.001 || !Double.isFinite(mark.size())
                    || mark.size() <= 0.0 || !Double.isFinite(mark.until())) {
                issue("ERROR", "invalid_contact_effect",
                        "A surface mark has invalid position, size, lifetime or orientation");
                break;
            }
        }
        List<Map<String, Object>> figures = new ArrayList<>();
        // At most 16 figures are recorded in the snapshot.
        for (int i = 0, n = Math.min(16, sim.stillLives.size()); i < n; i++) {
            Simulation.StillLife figure = sim.stillLives.get(i);
            figures.add(Map.of("model", figure.home.model(), "phase", figure.phase,
                    "phase_seconds", number(figure.clock),
                    "position", List.of(number(figure.x), number(figure.y), number(figure.z)),
                    "home", List.of(figure.home.x(), figure.home.y(),
                            figure.home.z())));
        }
        state.put("territorial_figures", figures);
        // The figure list above is recorded even when not playing; the pending-return check below
        // runs only while playing.
        if (!playing) return;
        for (Simulation.StillLife figure : sim.stillLives)
            if (figure.phase == 3 && figure.clock > 3.0) {
                issue("INFO", "territorial_return_obstructed",
                        "A territorial return is still pending; inspect its position and home for a blocking surface");
                break;
            }
    }

    public void exception(String phase, Throwable error) {
        StringWriter writer = new StringWriter();
        // Captures the full stack trace as text, which the next steps cut to at most 12,000
        // characters.
        error.printStackTrace(new PrintWriter(writer));
        String detail = writer.toString();
        // The phase is part of the code, so exceptions from different phases are throttled
        // separately.
        issue("ERROR", "exception_" + phase, detail.substring(0, Math.min(detail.length(), 12000)));
    }

    public void missingSound(String id) {
        if (!closed) issue("ERROR", "missing_sound_event", "Unresolved sound event: " + id);
    }

    private void issue(String severity, String code, String detail) {
        // Because the default is -1000, the first occurrence of a code always passes. Example: a
        // code logged at 40 s is suppressed until elapsed reaches 70 s.
        if (elapsed - lastEvent.getOrDefault(code, -1000.0) < 30.0) return;
        lastEvent.put(code, elapsed);
        // The counter rises before append, so it still counts issues whose lines are dropped by
        // the record cap or a write failure.
        events++;
        notice = "Issue recorded · F8 report";
        append(Map.of("type", "issue", "severity", severity, "code", code, "detail", detail,
                "elapsed_seconds", elapsed, "state", state));
    }

    private Map<String, Object> frameSummary() {
        if (samples == 0) return Map.of("samples", 0);
        // Copies only the filled slots. Before the ring wraps, these are slots 0 to samples-1
        // because cursor starts at 0. Sorting makes ring order irrelevant.
        double[] times = Arrays.copyOf(frameTimes, samples);
        Arrays.sort(times);
        // Example: 100 samples use indices 50, 95 and 99 for median, p95 and max; 240 samples use
        // 120, 228 and 239.
        return Map.of("samples", samples, "median_ms", times[samples / 2],
                "p95_ms", times[Math.min(samples - 1, (int) (samples * 0.95))],
                "max_ms", times[samples - 1]);
    }

    public Path manualReport() {
        // Returns null once closed, after a write failure, or after 100 reports.
        if (closed || writeFailed || reportNumber >= 100) return null;
        // Pre-incrementing makes the first file report-001; Locale.ROOT keeps the digits ASCII.
        Path path = directory.resolve(String.format(Locale.ROOT, "report-%03d.json", ++reportNumber));
        Map<String, Object> report = Map.of("type", "manual_report", "utc", Instant.now().toString(),
                "issues", events, "state", state, "frames", frameSummary(),
                "event_log", "events.jsonl",
                "simulation_scope", state.getOrDefault("simulation_scope", "not_sampled"));
        try {
            Files.createDirectories(directory);
            // Serialize before the report file is written.
            String json = new GsonBuilder().setPrettyPrinting().create().toJson(report);
            Files.writeString(path, json);
            // Leaves a pointer to the saved report in the event log; this line counts against the
            // record cap.
            append(Map.of("type", "manual_report", "file", path.getFileName().toString()));
            notice = "Report saved";
            return path;
        } catch (IOException error) {
            fail(error);
            return null;
        }
    }

    private void append(Map<String, Object> record) {
        if (writeFailed) return;
        // Once 5,000 lines are written, every later record is dropped, including session_end, and
        // only the notice changes.
        if (records >= 5_000) {
            notice = "Log limit reached · F8 report";
            return;
        }
        try {
            // Called on every write, so a directory that does not exist yet is created before
            // appending.
            Files.createDirectories(directory);
            // Each record is written as one JSON object followed by a newline, giving one record
            // per line.
            Files.writeString(log, gson.toJson(record) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            records++;
        } catch (IOException error) {
            fail(error);
        }
    }

    private void fail(IOException error) {
        // The flag is never cleared, so append and manualReport stop for the rest of the session
        // and available() reports false.
        writeFailed = true;
        notice = "Diagnostics could not save the report";
        System.err.println("[Backrooms diagnostics] " + error);
    }

    @Override
    public void close() {
        // Closing a second time does nothing, so only one session_end record is ever attempted.
        if (closed) return;
        // The final record is appended before closed is set; afterwards sample, lightingRefresh,
        // missingSound and manualReport do nothing.
        append(Map.of("type", "session_end", "issues", events, "elapsed_seconds", elapsed, "frames", frameSummary()));
        closed = true;
    }
}

/*
 * Runs one shared level for up to 32 players. Each member owns a player-body Simulation that is
 * stepped from its latest accepted input. One actor Simulation drives Clark, the still-life
 * figures and the floor bird for everyone. Callers join players, feed acceptInput between ticks,
 * call tick to advance six 1/120 s substeps, then call state or snapshot for each recipient, which
 * drains that player's queued events. The target and victim ids tie Clark's chase and grab to
 * single members, and are released when that member dies, respawns, is audit-placed or is removed.
 */
package com.evtenia.backrooms.engine.net;

import com.evtenia.backrooms.engine.BackroomsExit;
import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** One authority for every player in a shared level. */
public final class SharedSimulationSession implements AutoCloseable {
    /**
     * Enforced only by join; a join beyond this count returns false.
     */
    public static final int MAX_PLAYERS = 32;
    /**
     * Header int written first by savePlayer and required by restore before any player data is
     * read.
     */
    private static final int SAVE_MAGIC = 0x42535031;
    private final World world;
    /**
     * The single authority for non-player actors and for the shared clock that is copied into
     * every body each substep.
     */
    private final Simulation actors;
    private final LinkedHashMap<UUID, Member> members = new LinkedHashMap<>();
    /**
     * target is the member Clark pursues; victim is the member Clark currently grabs, set only
     * while clarkGrabTime is non-negative.
     */
    private UUID target, victim;
    private long serverTick;
    private boolean closed;
    /**
     * Accumulated across all substeps of one tick, reset at the start of each tick, and reported
     * as bits 2 and 8 of Clark's flags in state.
     */
    private boolean packetClarkMoving, packetClarkTurning;

    private static final class Member {
        final UUID id;
        final Simulation body;
        final ArrayDeque<Simulation.Event> events = new ArrayDeque<>();
        Simulation.Input input = Simulation.Input.NONE;
        /**
         * A sequence of -1 lets a first packet numbered 0 pass. A lastInputTick of -100 makes a
         * new member count as idle (more than five ticks stale) until input arrives.
         */
        long sequence = -1, lastInputTick = -100;
        /**
         * Together with packets, this forms a per-tick rate window that acceptInput resets
         * whenever serverTick has moved on.
         */
        long lastPacketTick = -1;
        int packets;
        int buttons;
        /**
         * Latched on a rising edge of button bit 16 and consumed by the next substep as a single
         * sprintKeyPressed call.
         */
        boolean burst;
        /**
         * Cumulative horizontal distance moved, summed across substeps and carried into
         * checkpoints.
         */
        double travel;
        boolean crossedExit;

        Member(UUID id, World world) {
            this.id = id;
            body = Simulation.sharedPlayerBody(world);
            // Bodies in imported worlds start facing yaw π/2.
            if (world.imported())
                body.yaw = Math.PI / 2.0;
        }
    }

    public SharedSimulationSession(World world) {
        this.world = Objects.requireNonNull(world);
        actors = new Simulation(world);
    }

    public long serverTick() {
        return serverTick;
    }

    public int size() {
        return members.size();
    }

    public double birdElapsed() {
        return actors.floorBird.elapsed(actors.time);
    }

    public void restoreBirdElapsed(double elapsed) {
        actors.floorBird.restoreElapsed(elapsed, actors.time);
    }

    public boolean contains(UUID id) {
        return members.containsKey(id);
    }

    public boolean join(UUID id) {
        return join(id, null);
    }

    /**
     * Rejects a closed session, a null id, a full session and a duplicate id. A checkpoint is
     * restored into the fresh body before the member becomes visible to tick.
     */
    public boolean join(UUID id, byte[] saved) {
        if (closed || id == null || members.size() >= MAX_PLAYERS || members.containsKey(id))
            return false;
        Member member = new Member(id, world);
        if (saved != null && saved.length > 0)
            restore(member, saved);
        members.put(id, member);
        return true;
    }

    public boolean acceptInput(UUID id, long sequence, double forward, double strafe, int buttons, double yaw,
            double pitch) {
        Member m = members.get(id);
        // Sequences must strictly increase and stay at most 1e12. Angles must be finite and within
        // 1e9. Only the low five button bits (values 0 to 31) are allowed.
        if (closed || m == null || sequence < 0 || sequence <= m.sequence || sequence > 1_000_000_000_000L
                || !Double.isFinite(forward) || !Double.isFinite(strafe)
                || !Double.isFinite(yaw) || !Double.isFinite(pitch)
                || Math.abs(yaw) > 1e9 || Math.abs(pitch) > 1e9 || (buttons & ~31) != 0)
            return false;
        // At most eight input packets per player per server tick.
        if (m.lastPacketTick != serverTick) {
            m.lastPacketTick = serverTick;
            m.packets = 0;
        }
        // The counter is bumped before the check, so a ninth packet in the same tick is refused
        // without updating sequence, and that sequence can be resent on a later tick.
        if (++m.packets > 8)
            return false;
        m.sequence = sequence;
        m.lastInputTick = serverTick;
        // Bits 1, 2 and 4 map to the three input booleans, bit 8 to the flashlight and bit 16 to
        // the sprint burst.
        m.input = new Simulation.Input(clamp(forward, -1, 1), clamp(strafe, -1, 1), (buttons & 1) != 0,
                (buttons & 2) != 0, (buttons & 4) != 0);
        // Holding bit 16 across packets fires once: buttons 16 then 16 sets burst only on the
        // first. The |= keeps it latched until tick consumes it.
        m.burst |= (buttons & 16) != 0 && (m.buttons & 16) == 0;
        m.buttons = buttons;
        // A grabbed or dead player cannot steer its view.
        if (!id.equals(victim) && m.body.health > 0) {
            // Wraps yaw into [-π, π]; for example, 7.0 becomes 7 − 2π ≈ 0.717.
            m.body.yaw = Math.IEEEremainder(yaw, Math.PI * 2.0);
            m.body.pitch = clamp(pitch, -1.5607963267948965, 1.5607963267948965);
        }
        m.body.flashlight = (buttons & 8) != 0;
        return true;
    }

    public void tick() {
        if (closed)
            return;
        // Advances even with no members, so rate windows and idle timing keep moving.
        serverTick++;
        if (members.isEmpty())
            return;
        packetClarkTurning = false;
        packetClarkMoving = false;
        actors.beginSharedFrame();
        if (world.imported())
            actors.maintainClarkPresence(members.values().stream().map(m -> m.body).toList(),
                    0.05);
        // Clark's pose before the substeps, compared afterwards to derive the moving and turning
        // flags.
        double clarkStartX = actors.clarkX, clarkStartY = actors.clarkY,
                clarkStartZ = actors.clarkZ, clarkStartYaw = actors.clarkYaw,
                clarkStartPhase = actors.clarkWalkTime;
        // Six substeps of 1/120 s cover 0.05 s, the same span given to maintainClarkPresence.
        for (int substep = 0; substep < 6; substep++) {
        for (Member m : members.values()) {
            boolean held = m.id.equals(victim) && actors.clarkHoldingPlayer();
            m.body.sharedPlayerLock(held, m.id.equals(victim) ? actors.clarkGrabTime : -1,
                    actors.clarkAttackVariant);
            m.body.time = actors.time;
            if (m.burst) {
                m.body.sprintKeyPressed();
                m.burst = false;
            }
            double x = m.body.x, y = m.body.y, z = m.body.z;
            // Input older than five ticks is replaced by NONE. If the last input came at tick 10,
            // the body gets no input from tick 16 onward.
            m.body.update(1.0 / 120.0,
                    serverTick - m.lastInputTick > 5 ? Simulation.Input.NONE : m.input);
            // An exit crossing counts only in imported worlds for a free, living, grounded player
            // with recent input, tested between its positions before and after this substep.
            if (world.imported()
                    && !held && m.body.health > 0 && m.body.onGround
                    && serverTick - m.lastInputTick <= 5
                    && BackroomsExit.crossed(
                            x, y, z, m.body.x, m.body.y, m.body.z))
                m.crossedExit = true;
            m.travel += Math.hypot(m.body.x - x, m.body.z - z);
            // Passing false means ambient and hum sounds from this body reach only its owner.
            routeEvents(m.id, m.body.drainEvents(), false);
        }
        // Runs after every body has moved so the overlap checks compare positions from the same
        // substep.
        separatePlayers();
        Member previous = members.get(target);
        // A target that died last substep is released before a new one is chosen.
        if (previous != null && previous.body.health <= 0) {
            actors.sharedReleaseTarget();
            victim = target = null;
        }
        Member selected = chooseClarkTarget();
        target = selected == null ? null : selected.id;
        actors.sharedClarkStep(selected == null ? null : selected.body);
        packetClarkMoving |= actors.clarkMoving;
        packetClarkTurning |= actors.clarkTurning;
        // Clears victim whenever no grab is running or no target exists.
        if (actors.clarkGrabTime >= 0 && selected != null)
            victim = selected.id;
        else
            victim = null;
        routeEvents(target, actors.drainEvents(), true);
        // Each figure is stepped against its own nearest eligible player, and its events are
        // routed to that player.
        for (int i = 0; i < actors.stillLives.size(); i++) {
            Member chosen = nearestFigurePlayer(actors.stillLives.get(i));
            actors.sharedStillLifeStep(i, chosen == null ? null : chosen.body);
            routeEvents(chosen == null ? null : chosen.id, actors.drainEvents(), true);
        }
        for (Member m : members.values()) {
            actors.sharedObserve(m.body);
            routeEvents(m.id, actors.drainEvents(), true);
        }
        }
        // Only when Clark's walk phase advanced: a shift under 1 unit horizontally and vertically
        // counts as moving, while larger jumps are not taken as walking. Turning is reported only
        // when not moving.
        if (actors.clarkWalkTime > clarkStartPhase + 1e-9) {
            double travel = Math.hypot(actors.clarkX - clarkStartX, actors.clarkZ - clarkStartZ);
            double rise = Math.abs(actors.clarkY - clarkStartY);
            if (travel < 1.0 && rise < 1.0)
                packetClarkMoving |= travel > 1e-6 || rise > 1e-6;
            // atan2 of sin and cos wraps the yaw change into [-π, π]. Going from 3.1 to −3.1 gives
            // about 0.083, not 6.2.
            double turn = Math.abs(Math.atan2(Math.sin(actors.clarkYaw - clarkStartYaw),
                    Math.cos(actors.clarkYaw - clarkStartYaw)));
            packetClarkTurning |= !packetClarkMoving && turn > 1e-6;
        }
        // Reapplies the lock so every body ends the tick matching the final victim.
        for (Member m : members.values())
            m.body.sharedPlayerLock(m.id.equals(victim) && actors.clarkHoldingPlayer(),
                    m.id.equals(victim) ? actors.clarkGrabTime : -1, actors.clarkAttackVariant);
    }

    /**
     * Keeps the current living target while Clark is awake, grabbing or attacking. Otherwise it
     * takes the nearest living player Clark sees (horizontal distance), then the current living
     * target, then the first living member in join order, then null.
     */
    private Member chooseClarkTarget() {
        Member current = members.get(target);
        if (current != null && current.body.health > 0
                && (actors.clarkAwake || actors.clarkGrabTime >= 0 || actors.clarkAttackTime >= 0))
            return current;
        Member best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (Member m : members.values()) {
            if (!(m.body.health > 0) || !actors.sharedClarkSees(m.body))
                continue;
            double d = Math.hypot(m.body.x - actors.clarkX, m.body.z - actors.clarkZ);
            if (d < distance) {
                distance = d;
                best = m;
            }
        }
        if (best != null)
            return best;
        if (current != null && current.body.health > 0)
            return current;
        for (Member m : members.values())
            if (m.body.health > 0)
                return m;
        return null;
    }

    private Member nearestFigurePlayer(Simulation.StillLife figure) {
        Member best = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (Member m : members.values()) {
            // Only living players whose height is within 1.5 of the figure's home qualify; the
            // nearest is by horizontal distance.
            if (!(m.body.health > 0) || !(Math.abs(m.body.y - figure.home.y()) < 1.5))
                continue;
            double distance = Math.hypot(m.body.x - figure.home.x(), m.body.z - figure.home.z());
            if (distance < nearest) {
                nearest = distance;
                best = m;
            }
        }
        return best;
    }

    private void separatePlayers() {
        var list = new ArrayList<>(members.values());
        for (int i = 0; i < list.size(); i++)
            for (int j = i + 1; j < list.size(); j++) {
                Simulation a = list.get(i).body, b = list.get(j).body;
                // Pairs are skipped when either player is dead or their vertical spans miss each
                // other by more than a 0.02 margin.
                if (a.health <= 0 || b.health <= 0 || a.y + a.bodyHeight() <= b.y + 0.02 || b.y + b.bodyHeight() <= a.y + 0.02)
                    continue;
                double dx = b.x - a.x, dz = b.z - a.z, distance = Math.hypot(dx, dz),
                        min = 0.56;
                if (distance >= min)
                    continue;
                // Exactly coincident players are pushed along the x axis so the direction stays
                // defined.
                if (distance < 1e-6) {
                    dx = 1;
                    dz = 0;
                    distance = 1;
                }
                // Each correction is capped, so overlapping players are pushed apart gradually.
                double push = Math.min(0.01,
                        Math.max(0, (min - Math.hypot(b.x - a.x, b.z - a.z)) * .5));
                // Each player moves half the overlap up to 0.01. At distance 0.5 the overlap is
                // 0.06, half is 0.03, so each moves 0.01 in opposite directions.
                a.sharedDisplace(-dx / distance * push, -dz / distance * push);
                b.sharedDisplace(dx / distance * push, dz / distance * push);
            }
    }

    private void routeEvents(UUID affected, List<Simulation.Event> events, boolean fromActors) {
        for (var event : events) {
            // Personal event types reach only the affected player. With a null affected id they
            // reach no one.
            boolean personal = Set.of("damage", "grab", "throw_release", "finisher", "region",
                    "message", "void_recovery").contains(event.type());
            for (Member m : members.values()) {
                if ((personal && !m.id.equals(affected)) || (!fromActors && event.type().equals("sound")
                        && (event.id().contains("ambient")
                        || event.id().equals("fluorescent_hum")) && !m.id.equals(affected)))
                    continue;
                // Each queue holds at most 128 events; the oldest is dropped first.
                if (m.events.size() == 128)
                    m.events.removeFirst();
                m.events.addLast(event);
            }
        }
    }

    public boolean interact(UUID id) {
        Member m = members.get(id);
        // Missing, dead and grabbed players cannot interact.
        if (m == null || m.body.health <= 0 || id.equals(victim))
            return false;
        boolean awake = actors.clarkAwake;
        boolean result = actors.sharedInteract(m.body);
        // If this interaction woke Clark, the interacting player becomes his target.
        if (!awake && actors.clarkAwake)
            target = id;
        routeEvents(id, actors.drainEvents(), true);
        return result;
    }

    public boolean canExit(UUID id) {
        Member m = members.get(id);
        return m != null && m.crossedExit && m.body.health > 0 && !id.equals(victim);
    }

    public boolean respawn(UUID id) {
        Member m = members.get(id);
        // Only dead players can respawn. Clearing input, events and exit state stops stale
        // commands or messages from carrying over.
        if (m == null || m.body.health > 0)
            return false;
        if (id.equals(target) || id.equals(victim)) {
            actors.sharedReleaseTarget();
            victim = target = null;
        }
        m.body.resetSharedPlayer();
        m.input = Simulation.Input.NONE;
        m.burst = false;
        m.events.clear();
        m.lastInputTick = -100;
        m.crossedExit = false;
        return true;
    }

    public void remove(UUID id) {
        members.remove(id);
        // Releasing here keeps target and victim from naming an absent member.
        if (id.equals(target) || id.equals(victim)) {
            actors.sharedReleaseTarget();
            victim = target = null;
        }
    }

    /** Local-audit placement, enabled only by the backrooms.audit.allowCommands system property. */
    public boolean auditPlace(UUID id, double x, double y, double z, double yaw, double pitch) {
        // Unlike respawn, placement keeps queued events and health, but resets input, burst and
        // exit progress.
        if (!Boolean.getBoolean("backrooms.audit.allowCommands"))
            return false;
        Member m = members.get(id);
        if (m == null || !m.body.placeSharedBody(x, y, z, yaw, pitch))
            return false;
        if (id.equals(target) || id.equals(victim)) {
            actors.sharedReleaseTarget();
            victim = target = null;
        }
        m.input = Simulation.Input.NONE;
        m.burst = false;
        m.lastInputTick = -100;
        m.crossedExit = false;
        return true;
    }

    public SharedSessionSnapshot.PlayerSnapshot player(UUID id) {
        Member m = members.get(id);
        return m == null ? null : playerState(m);
    }

    private SharedSessionSnapshot.PlayerSnapshot playerState(Member m) {
        Simulation b = m.body;
        // Bits 1, 2, 4, 8, 16 and 32 encode ground, crouch, sprint, double sprint, flashlight and
        // detached head.
        int flags = (b.onGround ? 1 : 0) | (b.crouching ? 2 : 0) | (b.sprinting ? 4 : 0)
                | (b.doubleSprinting ? 8 : 0) | (b.flashlight ? 16 : 0) | (b.headDetached ? 32 : 0);
        return new SharedSessionSnapshot.PlayerSnapshot(m.id, b.x, b.y, b.z, b.yaw, b.pitch,
                b.vx, b.vy, b.vz, b.health, b.stamina, flags, m.travel,
                new SharedSessionSnapshot.CameraState(b.cameraBobY, b.cameraSwayX,
                        b.cameraPitchOffset, b.cameraWalkRoll, b.cameraStairOffset, b.cameraRoll,
                        b.cameraFovOffset),
                b.damageFlash, b.deadTime, b.detachedViewDrop(),
                m.id.equals(victim) ? actors.clarkGrabTime : -1);
    }

    /**
     * Throws for non-members. It drains the recipient's event queue, so each event is delivered in
     * only one snapshot.
     */
    public SharedSessionSnapshot state(UUID recipient) {
        Member own = members.get(recipient);
        if (own == null)
            throw new IllegalArgumentException("Player is not in this scene");
        Simulation a = actors;
        var clark = new SharedSessionSnapshot.ClarkSnapshot(a.clarkX, a.clarkY, a.clarkZ,
                a.clarkYaw, a.clarkLookYaw(), a.clarkWalkTime, a.clarkAttackTime, a.clarkGrabTime,
                a.clarkChaseTime, a.clarkPosture, a.clarkAttackVariant,
                (a.clarkAwake ? 1 : 0) | (packetClarkMoving ? 2 : 0)
                        | (a.sharedGrabReleased() ? 4 : 0) | (packetClarkTurning ? 8 : 0),
                target, victim);
        var figures = new ArrayList<SharedSessionSnapshot.StillLifeSnapshot>();
        for (int i = 0; i < a.stillLives.size(); i++) {
            Simulation.StillLife f = a.stillLives.get(i);
            figures.add(new SharedSessionSnapshot.StillLifeSnapshot(i, f.x, f.y, f.z, f.yaw,
                    f.clock, f.cooldown, f.attackCooldown, f.phase));
        }
        List<Simulation.Event> pending = new ArrayList<>(own.events);
        own.events.clear();
        // At most 16 ripples in total, taken in member join order.
        var ripples = new ArrayList<Simulation.WaterRipple>();
        for (Member m : members.values())
            for (Simulation.WaterRipple r : m.body.waterRipples)
                if (ripples.size() < 16)
                    ripples.add(r);
        return new SharedSessionSnapshot(serverTick, a.time,
                members.values().stream().map(this::playerState).toList(), clark, figures, pending,
                a.blood.stream().map(b -> new SharedSessionSnapshot.Particle(b.x, b.y, b.z, b.size)).toList(),
                a.bloodMarks, ripples, a.sharedPlayerSeesUnaware(own.body),
                a.sharedClarkSees(own.body), (a.generatorOn ? 1 : 0) | (a.televisionOn ? 2 : 0),
                a.floorBird.state());
    }

    /** Per-recipient encoded copy of the authoritative scene. */
    public byte[] snapshot(UUID recipient) {
        // Encoding failure is rethrown unchecked.
        try {
            return state(recipient).encode();
        } catch (IOException e) {
            throw new IllegalStateException("Invalid authoritative scene state", e);
        }
    }

    /** Returns only body/camera state for a player, placed at its checkpoint position. */
    public byte[] savePlayer(UUID id) {
        // Unknown players yield an empty array. The saved position and view come from the
        // checkpoint, velocity is zeroed and the grab time is -1.
        try {
            Member m = members.get(id);
            if (m == null)
                return new byte[0];
            var s = playerState(m);
            double[] position = m.body.sharedCheckpointPosition();
            s = new SharedSessionSnapshot.PlayerSnapshot(id, position[0], position[1], position[2],
                    position[3], position[4], 0, 0, 0, s.health(), s.stamina(), s.flags(),
                    s.travel(), s.camera(), s.damageFlash(), s.deadTime(), s.viewDrop(), -1);
            var out = new ByteArrayOutputStream();
            try (var data = new DataOutputStream(out)) {
                data.writeInt(SAVE_MAGIC);
                SharedSessionSnapshot.writePlayer(data, s);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Invalid authoritative player checkpoint", e);
        }
    }

    private void restore(Member member, byte[] saved) {
        // Oversized checkpoints, a wrong header, trailing bytes, a different player id or any read
        // failure all leave the fresh body untouched.
        if (saved.length > 1024)
            return;
        try (var in = new DataInputStream(new ByteArrayInputStream(saved))) {
            if (in.readInt() != SAVE_MAGIC)
                return;
            var p = SharedSessionSnapshot.readPlayer(in);
            // read() returning -1 requires the data to end exactly after the player record.
            if (in.read() == -1 && p.id().equals(member.id)) {
                Simulation b = member.body;
                b.x = p.x();
                b.y = p.y();
                b.z = p.z();
                b.yaw = Math.IEEEremainder(p.yaw(), Math.PI * 2.0);
                b.pitch = clamp(p.pitch(), -1.56, 1.56);
                b.crouching = p.crouching();
                // A restored position that is not supported falls back to the world spawn.
                if (!b.supportedPlayerPosition()) {
                    b.x = world.spawnX;
                    b.y = world.spawnY;
                    b.z = world.spawnZ;
                }
                b.health = p.health();
                b.stamina = p.stamina();
                b.flashlight = p.flashlight();
                b.headDetached = p.headDetached();
                b.deadTime = p.deadTime();
                // Negative saved travel is clamped to zero.
                member.travel = Math.max(0, p.travel());
            }
        } catch (IOException | RuntimeException ignored) {
            // Malformed checkpoints are ignored; the player keeps the fresh body.
        }
    }

    Simulation actorAuthority() {
        return actors;
    }

    Simulation body(UUID id) {
        // Throws NullPointerException for an id that is not a member.
        return members.get(id).body;
    }

    private static double clamp(double n, double min, double max) {
        return Math.max(min, Math.min(max, n));
    }

    @Override
    public void close() {
        // After closing, join and acceptInput refuse and tick returns at once; pending actor
        // events are discarded.
        closed = true;
        members.clear();
        actors.drainEvents();
    }
}

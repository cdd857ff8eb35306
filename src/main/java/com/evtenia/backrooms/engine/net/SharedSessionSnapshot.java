/*
 * Holds one server tick of a shared session's state and carries it between server and client.
 * encode writes the fields in a fixed order. decode reads them back in that same order, caps each
 * list count, and rejects non-finite numbers, oversize input and trailing bytes, always failing
 * with IOException. On the client, apply hands the snapshot to the proxy Simulation, and
 * applyPresentation writes blended values into that Simulation's fields. The blend runs between a
 * previous snapshot and this one by a factor: positions snap when they jump, angles take the short
 * way, and clocks blend only while they run forward.
 */
package com.evtenia.backrooms.engine.net;

import com.evtenia.backrooms.engine.FloorBirdFall;
import com.evtenia.backrooms.engine.Simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One server tick of a shared session as one player receives it. The wire form is big-endian and
 * stays within the journey channel's 128 KiB snapshot limit.
 */
public record SharedSessionSnapshot(long serverTick, double time, List<PlayerSnapshot> players,
        ClarkSnapshot clark, List<StillLifeSnapshot> figures, List<Simulation.Event> events,
        List<Particle> blood, List<Simulation.BloodMark> bloodMarks,
        List<Simulation.WaterRipple> ripples, boolean playerSeesUnaware, boolean clarkSees,
        int devices, FloorBirdFall.State bird) {
    /** Same limit as EntryNetwork.MAX_SNAPSHOT_BYTES. */
    private static final int MAX_BYTES = 128 * 1024;

    /**
     * List.copyOf returns unmodifiable lists and throws NullPointerException on a null list or a
     * null element, so every list argument must be non-null and free of nulls.
     */
    public SharedSessionSnapshot {
        // The actor authority passes its live lists; the snapshot keeps its own copies.
        players = List.copyOf(players);
        figures = List.copyOf(figures);
        events = List.copyOf(events);
        blood = List.copyOf(blood);
        bloodMarks = List.copyOf(bloodMarks);
        ripples = List.copyOf(ripples);
    }

    /**
     * Seven camera offsets for one player; writePlayer and readPlayer keep this field order, and
     * applyPresentation blends each one linearly.
     */
    public record CameraState(double bobY, double swayX, double pitchOffset, double walkRoll,
            double stairOffset, double roll, double fovOffset) {}

    /** Flags: 1 on ground, 2 crouching, 4 sprinting, 8 double sprinting, 16 flashlight, 32 head detached. */
    public record PlayerSnapshot(UUID id, double x, double y, double z, double yaw, double pitch,
            double vx, double vy, double vz, double health, double stamina, int flags, double travel,
            CameraState camera, float damageFlash, double deadTime, double viewDrop, double grabTime) {
        /**
         * Bits 4 (sprinting) and 8 (double sprinting) have no accessor; applyPresentation tests
         * them on flags directly.
         */
        public boolean onGround() { return (flags & 1) != 0; }
        public boolean crouching() { return (flags & 2) != 0; }
        public boolean flashlight() { return (flags & 16) != 0; }
        public boolean headDetached() { return (flags & 32) != 0; }
    }

    /** Flags: 1 awake, 2 moving, 4 grab released, 8 turning. Target and victim may be null. */
    public record ClarkSnapshot(double x, double y, double z, double yaw, double lookYaw,
            double walkTime, double attackTime, double grabTime, double chaseTime, int posture,
            int attackVariant, int flags, UUID target, UUID victim) {}

    /**
     * index is a position in the proxy's stillLives list; applyPresentation skips any entry whose
     * index falls outside that list.
     */
    public record StillLifeSnapshot(int index, double x, double y, double z, double yaw,
            double clock, double cooldown, double attackCooldown, int phase) {}

    /**
     * A blood drop's centre and size; applyPresentation turns each one into a new
     * Simulation.BloodDrop.
     */
    public record Particle(double x, double y, double z, double size) {}

    /** The player with this id, or null when the snapshot does not hold one. */
    public PlayerSnapshot player(UUID id) {
        // Linear scan in list order; the first entry with an equal id wins, and a null id matches
        // nothing, so the result is null.
        for (PlayerSnapshot p : players)
            if (p.id().equals(id))
                return p;
        return null;
    }

    /** Hands the snapshot to the client's proxy, which keeps it only when it is newer. */
    public void apply(Simulation proxy, UUID player) {
        proxy.acceptRemoteSnapshot(this, player);
    }

    /**
     * Moves the proxy to this state, blended from previous. The player's own look is only taken
     * from the server on the first snapshot, or while the server ignores the client's look (held
     * by Clark or dead).
     */
    public void applyPresentation(Simulation sim, UUID player, SharedSessionSnapshot previous,
            double blend, boolean first) {
        // With no previous snapshot, every blend runs from this snapshot to itself, so the result
        // equals this snapshot whatever blend is.
        if (previous == null)
            previous = this;
        ClarkSnapshot c = clark, o = previous.clark;
        // A jump sets the factor to 1 and Clark snaps; the factor a also drives his yaw and look
        // yaw, so a teleport does not spin him through the blend.
        double a = jump(o.x, o.y, o.z, c.x, c.y, c.z) ? 1.0 : blend;
        sim.clarkX = mix(o.x, c.x, a);
        sim.clarkY = mix(o.y, c.y, a);
        sim.clarkZ = mix(o.z, c.z, a);
        sim.clarkYaw = turn(o.yaw, c.yaw, a);
        // Clocks use blend even when the position snapped, because timer already takes a restarted
        // or stopped clock as it stands.
        sim.clarkWalkTime = timer(o.walkTime, c.walkTime, blend);
        sim.clarkAttackTime = timer(o.attackTime, c.attackTime, blend);
        sim.clarkGrabTime = timer(o.grabTime, c.grabTime, blend);
        sim.clarkChaseTime = timer(o.chaseTime, c.chaseTime, blend);
        // Posture, attack variant and the flag bits are discrete, so they come unblended from the
        // newer snapshot.
        sim.clarkPosture = c.posture;
        sim.clarkAttackVariant = c.attackVariant;
        sim.clarkAwake = (c.flags & 1) != 0;
        sim.clarkMoving = (c.flags & 2) != 0;
        sim.clarkTurning = (c.flags & 8) != 0;
        for (StillLifeSnapshot f : figures) {
            // An index outside the proxy's list is ignored rather than thrown on, so the two sides
            // may hold different numbers of figures.
            if (f.index < 0 || f.index >= sim.stillLives.size())
                continue;
            // A figure missing from previous blends against itself, which places it directly at
            // its new state.
            StillLifeSnapshot g = previous.figure(f.index);
            if (g == null)
                g = f;
            double fa = jump(g.x, g.y, g.z, f.x, f.y, f.z) ? 1.0 : blend;
            Simulation.StillLife s = sim.stillLives.get(f.index);
            s.x = mix(g.x, f.x, fa);
            s.y = mix(g.y, f.y, fa);
            s.z = mix(g.z, f.z, fa);
            s.yaw = turn(g.yaw, f.yaw, fa);
            // The clock is not blended across a phase change; the new phase's clock is taken as it
            // stands.
            s.clock = g.phase == f.phase ? timer(g.clock, f.clock, blend) : f.clock;
            // Cooldowns are copied without blending.
            s.cooldown = f.cooldown;
            s.attackCooldown = f.attackCooldown;
            s.phase = f.phase;
        }
        // timer also catches a session clock that went backwards and takes the new time directly.
        sim.time = timer(previous.time, time, blend);
        sim.floorBird.apply(bird);
        // Blood, marks and ripples are replaced wholesale on every call, with no blending between
        // snapshots.
        sim.blood.clear();
        for (Particle p : blood) {
            var drop = new Simulation.BloodDrop();
            drop.x = p.x;
            drop.y = p.y;
            drop.z = p.z;
            drop.size = p.size;
            sim.blood.add(drop);
        }
        sim.bloodMarks.clear();
        sim.bloodMarks.addAll(bloodMarks);
        sim.waterRipples.clear();
        sim.waterRipples.addAll(ripples);
        // Bit 1 of devices is the generator and bit 2 is the television.
        boolean generator = (devices & 1) != 0;
        // The world cell is rewritten only when the generator state flips, not on every snapshot.
        if (sim.generatorOn != generator) {
            sim.generatorOn = generator;
            // The same cell the actor authority rewrites when the generator is switched.
            sim.world.set(85, 2, 69, generator ? 8 : 9);
        }
        sim.televisionOn = (devices & 2) != 0;
        // Defaults to the proxy's own value when the snapshot holds no entry for this player.
        double viewDrop = sim.detachedViewDrop();
        PlayerSnapshot p = player(player);
        // With no entry for this player, the proxy keeps its own position, look, health and
        // camera.
        if (p != null) {
            PlayerSnapshot q = previous.player(player);
            if (q == null)
                q = p;
            double pa = jump(q.x, q.y, q.z, p.x, p.y, p.z) ? 1.0 : blend;
            sim.x = mix(q.x, p.x, pa);
            sim.y = mix(q.y, p.y, pa);
            sim.z = mix(q.z, p.z, pa);
            // A null victim never equals the player. Outside these three cases the client keeps
            // its locally driven yaw and pitch.
            if (first || player.equals(c.victim) || p.health <= 0) {
                sim.yaw = turn(q.yaw, p.yaw, pa);
                sim.pitch = mix(q.pitch, p.pitch, pa);
            }
            // Velocity, health, flags and damage flash come unblended; stamina, camera, dead time
            // and view drop are blended.
            sim.vx = p.vx;
            sim.vy = p.vy;
            sim.vz = p.vz;
            sim.health = p.health;
            sim.stamina = mix(q.stamina, p.stamina, blend);
            sim.onGround = p.onGround();
            sim.crouching = p.crouching();
            sim.sprinting = (p.flags & 4) != 0;
            sim.doubleSprinting = (p.flags & 8) != 0;
            sim.flashlight = p.flashlight();
            sim.headDetached = p.headDetached();
            CameraState k = p.camera, l = q.camera;
            sim.cameraBobY = mix(l.bobY, k.bobY, blend);
            sim.cameraSwayX = mix(l.swayX, k.swayX, blend);
            sim.cameraPitchOffset = mix(l.pitchOffset, k.pitchOffset, blend);
            sim.cameraWalkRoll = mix(l.walkRoll, k.walkRoll, blend);
            sim.cameraStairOffset = mix(l.stairOffset, k.stairOffset, blend);
            sim.cameraRoll = mix(l.roll, k.roll, blend);
            sim.cameraFovOffset = mix(l.fovOffset, k.fovOffset, blend);
            sim.damageFlash = p.damageFlash;
            sim.deadTime = timer(q.deadTime, p.deadTime, blend);
            viewDrop = mix(q.viewDrop, p.viewDrop, blend);
        }
        // Needs clarkYaw already set: the displayed heading is kept relative to it.
        sim.setSharedPresentation(player.equals(c.victim), (c.flags & 4) != 0,
                turn(o.lookYaw, c.lookYaw, a), viewDrop, clarkSees, playerSeesUnaware);
    }

    /**
     * Fast path for figures stored in index order, falling back to a scan. Example: for indexes
     * [0, 2], figure(2) fails the size check (2 < 2) and the scan finds it. Returns null when the
     * index is absent.
     */
    private StillLifeSnapshot figure(int index) {
        if (index < figures.size() && figures.get(index).index == index)
            return figures.get(index);
        for (StillLifeSnapshot f : figures)
            if (f.index == index)
                return f;
        return null;
    }

    /**
     * Writes the fields in the exact order decode reads them, with an int count before each list.
     */
    public byte[] encode() throws IOException {
        var bytes = new ByteArrayOutputStream(4096);
        try (var out = new DataOutputStream(bytes)) {
            out.writeLong(serverTick);
            out.writeDouble(time);
            out.writeInt(players.size());
            for (PlayerSnapshot p : players)
                writePlayer(out, p);
            // Clark is written as nine doubles, three ints, then the target and victim ids, each
            // with its presence byte.
            doubles(out, clark.x, clark.y, clark.z, clark.yaw, clark.lookYaw, clark.walkTime,
                    clark.attackTime, clark.grabTime, clark.chaseTime);
            out.writeInt(clark.posture);
            out.writeInt(clark.attackVariant);
            out.writeInt(clark.flags);
            writeId(out, clark.target);
            writeId(out, clark.victim);
            out.writeInt(figures.size());
            for (StillLifeSnapshot f : figures) {
                out.writeInt(f.index);
                doubles(out, f.x, f.y, f.z, f.yaw, f.clock, f.cooldown, f.attackCooldown);
                out.writeInt(f.phase);
            }
            out.writeInt(events.size());
            for (Simulation.Event e : events) {
                // writeUTF fails with UTFDataFormatException, an IOException, for a string over
                // 65535 encoded bytes.
                out.writeUTF(e.type());
                out.writeUTF(e.id());
                out.writeUTF(e.message());
                doubles(out, e.x(), e.y(), e.z());
                out.writeFloat(e.volume());
            }
            out.writeInt(blood.size());
            for (Particle p : blood)
                doubles(out, p.x, p.y, p.z, p.size);
            out.writeInt(bloodMarks.size());
            for (Simulation.BloodMark m : bloodMarks)
                doubles(out, m.x(), m.y(), m.z(), m.nx(), m.ny(), m.nz(), m.size(), m.until());
            out.writeInt(ripples.size());
            for (Simulation.WaterRipple r : ripples) {
                // Ripples carry no height: x, z and start time as doubles, then strength as a
                // float.
                doubles(out, r.x(), r.z(), r.started());
                out.writeFloat(r.strength());
            }
            out.writeBoolean(playerSeesUnaware);
            out.writeBoolean(clarkSees);
            out.writeInt(devices);
            // The floor bird is sent as its started flag and start time; decode rebuilds it
            // through FloorBirdFall.State.
            out.writeBoolean(bird.started());
            out.writeDouble(bird.startedAt());
        }
        // Checked after the stream is closed, so the size is final; an oversize snapshot fails
        // instead of being cut short.
        if (bytes.size() > MAX_BYTES)
            throw new IOException("Snapshot exceeds " + MAX_BYTES + " bytes");
        return bytes.toByteArray();
    }

    public static SharedSessionSnapshot decode(byte[] data) throws IOException {
        // Rejects oversize input before any parsing, which also bounds how much the uncapped
        // figure count can make the loop read.
        if (data.length > MAX_BYTES)
            throw new IOException("Snapshot exceeds " + MAX_BYTES + " bytes");
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            long tick = in.readLong();
            // Every double and float goes through finite, so no NaN or infinity reaches the
            // blending in applyPresentation.
            double time = finite(in.readDouble());
            var players = new ArrayList<PlayerSnapshot>();
            // Counts are checked against fixed caps: players against MAX_PLAYERS, events 128,
            // blood 64, marks 24 and ripples 16. A negative count fails.
            for (int i = count(in, SharedSimulationSession.MAX_PLAYERS); i > 0; i--)
                players.add(readPlayer(in));
            // Java evaluates arguments left to right, so these reads follow the write order in
            // encode.
            var clark = new ClarkSnapshot(finite(in.readDouble()), finite(in.readDouble()),
                    finite(in.readDouble()), finite(in.readDouble()), finite(in.readDouble()),
                    finite(in.readDouble()), finite(in.readDouble()), finite(in.readDouble()),
                    finite(in.readDouble()), in.readInt(), in.readInt(), in.readInt(),
                    readId(in), readId(in));
            var figures = new ArrayList<StillLifeSnapshot>();
            // Figures have no cap beyond being non-negative; a count larger than the data supports
            // ends in EOFException once the bytes run out.
            for (int i = count(in, Integer.MAX_VALUE); i > 0; i--)
                figures.add(new StillLifeSnapshot(in.readInt(), finite(in.readDouble()),
                        finite(in.readDouble()), finite(in.readDouble()), finite(in.readDouble()),
                        finite(in.readDouble()), finite(in.readDouble()), finite(in.readDouble()),
                        in.readInt()));
            var events = new ArrayList<Simulation.Event>();
            // Each event is three UTF strings, then x, y and z, then volume as a float.
            for (int i = count(in, 128); i > 0; i--)
                events.add(new Simulation.Event(in.readUTF(), in.readUTF(), in.readUTF(),
                        finite(in.readDouble()), finite(in.readDouble()), finite(in.readDouble()),
                        finite(in.readFloat())));
            var blood = new ArrayList<Particle>();
            for (int i = count(in, 64); i > 0; i--)
                blood.add(new Particle(finite(in.readDouble()), finite(in.readDouble()),
                        finite(in.readDouble()), finite(in.readDouble())));
            var marks = new ArrayList<Simulation.BloodMark>();
            for (int i = count(in, 24); i > 0; i--)
                marks.add(new Simulation.BloodMark(finite(in.readDouble()), finite(in.readDouble()),
                        finite(in.readDouble()), finite(in.readDouble()), finite(in.readDouble()),
                        finite(in.readDouble()), finite(in.readDouble()), finite(in.readDouble())));
            var ripples = new ArrayList<Simulation.WaterRipple>();
            for (int i = count(in, 16); i > 0; i--)
                ripples.add(new Simulation.WaterRipple(finite(in.readDouble()),
                        finite(in.readDouble()), finite(in.readDouble()), finite(in.readFloat())));
            boolean playerSeesUnaware = in.readBoolean(), clarkSees = in.readBoolean();
            int devices = in.readInt();
            boolean started = in.readBoolean();
            double startedAt = finite(in.readDouble());
            FloorBirdFall.State bird;
            // State's own validation may throw IllegalArgumentException; it is rethrown as
            // IOException so that callers handle a single failure type.
            try {
                bird = new FloorBirdFall.State(started, startedAt);
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
            // Any byte left over means the layout does not match, so the whole snapshot is
            // refused.
            if (in.read() != -1)
                throw new IOException("Trailing bytes after snapshot");
            return new SharedSessionSnapshot(tick, time, players, clark, figures, events, blood,
                    marks, ripples, playerSeesUnaware, clarkSees, devices, bird);
        }
    }

    /** 192 bytes; readPlayer reads exactly these back. */
    public static void writePlayer(DataOutputStream out, PlayerSnapshot p) throws IOException {
        // 192 bytes = 16 (id) + 80 (ten doubles) + 4 (flags) + 8 (travel) + 56 (camera) + 4
        // (damage flash) + 24 (three doubles).
        out.writeLong(p.id.getMostSignificantBits());
        out.writeLong(p.id.getLeastSignificantBits());
        doubles(out, p.x, p.y, p.z, p.yaw, p.pitch, p.vx, p.vy, p.vz, p.health, p.stamina);
        out.writeInt(p.flags);
        out.writeDouble(p.travel);
        CameraState k = p.camera;
        doubles(out, k.bobY, k.swayX, k.pitchOffset, k.walkRoll, k.stairOffset, k.roll, k.fovOffset);
        out.writeFloat(p.damageFlash);
        doubles(out, p.deadTime, p.viewDrop, p.grabTime);
    }

    public static PlayerSnapshot readPlayer(DataInputStream in) throws IOException {
        // Most significant bits first, matching writePlayer.
        UUID id = new UUID(in.readLong(), in.readLong());
        double x = finite(in.readDouble()), y = finite(in.readDouble()), z = finite(in.readDouble()),
                yaw = finite(in.readDouble()), pitch = finite(in.readDouble()),
                vx = finite(in.readDouble()), vy = finite(in.readDouble()), vz = finite(in.readDouble()),
                health = finite(in.readDouble()), stamina = finite(in.readDouble());
        // Flags are accepted as any int; only the bits tested elsewhere have meaning.
        int flags = in.readInt();
        double travel = finite(in.readDouble());
        var camera = new CameraState(finite(in.readDouble()), finite(in.readDouble()),
                finite(in.readDouble()), finite(in.readDouble()), finite(in.readDouble()),
                finite(in.readDouble()), finite(in.readDouble()));
        float damageFlash = finite(in.readFloat());
        double deadTime = finite(in.readDouble()), viewDrop = finite(in.readDouble()),
                grabTime = finite(in.readDouble());
        return new PlayerSnapshot(id, x, y, z, yaw, pitch, vx, vy, vz, health, stamina, flags,
                travel, camera, damageFlash, deadTime, viewDrop, grabTime);
    }

    private static void doubles(DataOutputStream out, double... values) throws IOException {
        for (double v : values)
            out.writeDouble(v);
    }

    /**
     * A null id costs one byte; a present one costs 17.
     */
    private static void writeId(DataOutputStream out, UUID id) throws IOException {
        out.writeBoolean(id != null);
        if (id != null) {
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        }
    }

    private static UUID readId(DataInputStream in) throws IOException {
        return in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
    }

    private static int count(DataInputStream in, int max) throws IOException {
        // Example: with max 16, a count of 17 or -1 fails and 0 yields an empty list.
        int n = in.readInt();
        if (n < 0 || n > max)
            throw new IOException("Invalid snapshot count " + n);
        return n;
    }

    /**
     * Rejects NaN and both infinities.
     */
    private static double finite(double v) throws IOException {
        if (!Double.isFinite(v))
            throw new IOException("Non-finite snapshot value");
        return v;
    }

    private static float finite(float v) throws IOException {
        if (!Float.isFinite(v))
            throw new IOException("Non-finite snapshot value");
        return v;
    }

    /**
     * Example: a move of 1.5 in x and 1.5 in z is about 2.12 horizontally and snaps, while a move
     * of 1.9 straight up blends.
     */
    private static boolean jump(double ax, double ay, double az, double bx, double by, double bz) {
        // Moves longer than 2 horizontally or vertically are teleports and snap.
        return Math.hypot(bx - ax, bz - az) > 2 || Math.abs(by - ay) > 2;
    }

    /**
     * t is not clamped: 0 gives a, 1 gives b, and values in between interpolate linearly.
     */
    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** Angles take the short way around. */
    private static double turn(double a, double b, double t) {
        // atan2 wraps the difference into (-π, π]. Example: a = 3.0, b = -3.0 gives -6.0, wrapped
        // to about 0.283, so t = .5 gives about 3.14 and crosses π instead of passing through 0.
        // The result is not wrapped.
        return a + Math.atan2(Math.sin(b - a), Math.cos(b - a)) * t;
    }

    /** Clocks blend only while running forward; a restart or a stopped clock (-1) is taken as is. */
    private static double timer(double a, double b, double t) {
        // Examples: (1, 2, .5) gives 1.5; (5, .2, t) is a restart and gives .2; (-1, 3, t) gives
        // 3.
        return a >= 0 && b >= a ? mix(a, b, t) : b;
    }
}

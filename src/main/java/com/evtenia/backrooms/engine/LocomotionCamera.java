/*
 * Each update turns per-frame movement into bob, sway, pitch, roll and stair-step offsets. It
 * drives five damped springs and publishes their clamped positions to public fields. Velocities,
 * feet height and the grounded flag from the previous update feed acceleration, step and landing
 * detection, so update must be called every frame. settle eases the springs toward zero, and reset
 * restores the initial state.
 */
package com.evtenia.backrooms.engine;

/** Deterministic, damped first-person locomotion offsets. */
public final class LocomotionCamera {
    private final Spring bob = new Spring();
    private final Spring sway = new Spring();
    private final Spring pitch = new Spring();
    private final Spring roll = new Spring();
    private final Spring stairs = new Spring();

    /**
     * Gait phase in radians, kept within [0, 2π).
     */
    private double phase;
    private double previousVX;
    private double previousVZ;
    private double previousVY;
    private double previousY;
    /**
     * Smoothed 0–1 walking intensity that scales the gait-driven terms.
     */
    private double pace;
    private double clock;
    private boolean initialized;
    private boolean previousGround;

    /**
     * These output fields are rewritten only by publish(), so they always hold the clamped values.
     */
    public double bobY;
    public double swayX;
    public double pitchOffset;
    public double rollOffset;
    public double stairOffset;

    public void update(double dt, double dx, double dz, double feetY, double yaw,
                       double verticalVelocity, boolean grounded, boolean crouching,
                       boolean sprinting, boolean stationaryBurst, boolean inWater,
                       double stamina) {
        // Invalid or oversized steps return early and leave all outputs and history untouched.
        if (!Double.isFinite(dt) || dt <= 0.0 || dt > 0.25) return;
        double vx = dx / dt;
        double vz = dz / dt;
        double speed = Math.hypot(vx, vz);
        double distance = Math.hypot(dx, dz);
        // The first update seeds the history from the current values, which avoids a false
        // acceleration or step spike.
        if (!initialized) {
            previousY = feetY;
            previousVX = vx;
            previousVZ = vz;
            previousVY = verticalVelocity;
            initialized = true;
        }
        clock += dt;

        // Pace targets speed / 3.05. For example, 1.525 m/s gives 0.5. It rises at rate 9 and
        // falls faster at rate 13.
        double targetPace = grounded ? clamp(speed / 3.05, 0.0, 1.0) : 0.0;
        pace += (targetPace - pace) * (1.0 - Math.exp(-dt * (targetPace > pace ? 9.0 : 13.0)));
        double stride = crouching ? 0.70 : sprinting ? 1.15 : 0.82;
        // Phase advances π per stride of distance. Bob uses cos(2·phase), so it completes one
        // cycle per stride.
        if (grounded && speed > 0.03) phase = (phase + distance * Math.PI / stride) % (Math.PI * 2.0);
        double amplitude = (crouching ? 0.007 : stationaryBurst ? 0.040 : sprinting ? 0.032 : 0.016)
                * (inWater ? 0.55 : 1.0);
        // A small breathing wobble is added when stamina is below 0.45, and it grows as stamina
        // drops.
        double recovery = grounded && !sprinting
                ? Math.max(0.0, 0.45 - stamina) * 0.004 * Math.sin(clock * 4.3) : 0.0;
        bob.follow((Math.cos(phase * 2.0) - 0.16 * Math.cos(phase * 4.0)) * amplitude * pace + recovery,
                27.0, dt);
        sway.follow(Math.sin(phase) * amplitude * 0.30 * pace, 21.0, dt);

        // Acceleration comes from the change in velocity since the last frame. Clamping to ±22
        // limits spikes from teleports or tiny dt.
        double ax = clamp((vx - previousVX) / dt, -22.0, 22.0);
        double az = clamp((vz - previousVZ) / dt, -22.0, 22.0);
        // Accelerations and velocity are projected onto the yaw's forward and right axes.
        double forwardAcceleration = ax * Math.sin(yaw) - az * Math.cos(yaw);
        double lateralAcceleration = ax * Math.cos(yaw) + az * Math.sin(yaw);
        double lateralVelocity = vx * Math.cos(yaw) + vz * Math.sin(yaw);
        pitch.follow(clamp(-forwardAcceleration * 0.00065, -0.013, 0.013) + Math.sin(phase * 2.0) * 0.0022 * pace, 14.0, dt);
        roll.follow(clamp(-lateralAcceleration * 0.00048 - lateralVelocity * 0.0014, -0.012, 0.012)
                + Math.sin(phase) * 0.0024 * pace, 12.0, dt);

        double rise = feetY - previousY;
        // Height changes of 0.015–0.255 while grounded on both frames are treated as steps. The
        // offset cancels the rise, then the stairs spring eases it back.
        if (grounded && previousGround && Math.abs(rise) > 0.015 && Math.abs(rise) <= 0.255) {
            stairs.position = clamp(stairs.position - rise, -0.27, 0.18);
        }
        // Landing after falling faster than 1.5 kicks the springs. For example, previousVY -6
        // gives bob velocity -0.402 and pitch velocity +0.042.
        if (grounded && !previousGround && previousVY < -1.5) {
            bob.velocity -= Math.min(0.70, Math.abs(previousVY) * 0.067);
            pitch.velocity += Math.min(0.07, Math.abs(previousVY) * 0.007);
        }
        stairs.follow(0.0, 19.0, dt);

        previousVX = vx;
        previousVZ = vz;
        previousVY = verticalVelocity;
        previousY = feetY;
        previousGround = grounded;
        publish();
    }

    /**
     * settle leaves phase and clock as they are. It clears velocity history so the next update
     * sees no acceleration from the pause.
     */
    public void settle(double dt) {
        bob.follow(0.0, 25.0, dt);
        sway.follow(0.0, 25.0, dt);
        pitch.follow(0.0, 20.0, dt);
        roll.follow(0.0, 20.0, dt);
        stairs.follow(0.0, 25.0, dt);
        previousVX = previousVZ = 0.0;
        previousGround = false;
        pace = 0.0;
        publish();
    }

    public void reset() {
        bob.reset();
        sway.reset();
        pitch.reset();
        roll.reset();
        stairs.reset();
        previousVX = previousVZ = previousVY = previousY = clock = pace = phase = 0.0;
        previousGround = initialized = false;
        publish();
    }

    /**
     * Stair offset uses the same limits as the step clamp in update, so the two bounds must stay
     * matched.
     */
    private void publish() {
        bobY = clamp(bob.position, -0.055, 0.045);
        swayX = clamp(sway.position, -0.018, 0.018);
        pitchOffset = clamp(pitch.position, -0.025, 0.025);
        rollOffset = clamp(roll.position, -0.018, 0.018);
        stairOffset = clamp(stairs.position, -0.27, 0.18);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A critically damped spring advanced with its exact closed-form solution, x(t) = (x0 + (v0 +
     * ωx0)t)e^(-ωt). Because the solution is exact, it stays stable for any dt.
     */
    private static final class Spring {
        double position;
        double velocity;

        void follow(double target, double frequency, double dt) {
            double displacement = position - target;
            double tmp = velocity + frequency * displacement;
            double decay = Math.exp(-frequency * dt);
            position = target + (displacement + tmp * dt) * decay;
            velocity = (velocity - frequency * tmp * dt) * decay;
        }

        void reset() { position = velocity = 0.0; }
    }
}

/*
 * Maps a cinematic progress value to camera offsets for eye height, yaw, pitch and roll across
 * three consecutive segments. Progress is clamped to [0,1] and scaled onto an 8.5-unit track. The
 * segments meet without jumps.
 */
package com.evtenia.backrooms.engine;

/** Cinematic stand-up and arrival camera offsets. */
public final class ArrivalCameraPath {
    public record Offset(double eyeY, double yaw, double pitch, double roll) {}

    private ArrivalCameraPath() {}

    public static Offset at(double progress) {
        if (!Double.isFinite(progress)) throw new IllegalArgumentException("Invalid camera progress");
        // Out-of-range progress is clamped, not rejected. For example, 1.7 is treated as 1.0,
        // giving t = 8.5.
        double t = Math.max(0.0, Math.min(1.0, progress)) * 8.5;
        // In the first segment, eye height and pitch grow quadratically. At t = 0.9 the offset
        // reaches (-0.56, 0.035, 0.66, 0.065).
        if (t < 0.9) {
            double q = t / 0.9;
            return new Offset(0.30 - 0.86 * q * q, 0.035 * q, 0.10 + 0.56 * q * q, 0.065 * q);
        }
        // Smoothstep returns the first segment's end values to zero. A sine wobble on eye height
        // is damped by exp(-7q), which keeps it nearly gone by q = 1.
        if (t < 2.7) {
            double q = (t - 0.9) / 1.8;
            double ease = q * q * (3.0 - 2.0 * q);
            double decay = Math.exp(-q * 7.0);
            return new Offset(
                    -0.56 * (1.0 - ease) + Math.sin(q * 17.0) * 0.026 * decay,
                    0.035 * (1.0 - ease),
                    0.66 * (1.0 - ease),
                    0.065 * (1.0 - ease));
        }
        // The sine envelope is zero at both ends of 2.7–8.5. The sway therefore starts and
        // finishes at rest.
        double q = (t - 2.7) / 5.8;
        double envelope = Math.sin(Math.PI * q);
        return new Offset(
                -0.010 * envelope,
                Math.sin(q * Math.PI * 2.0) * 0.26 * envelope,
                Math.sin(q * Math.PI * 2.0) * 0.026 * envelope,
                -0.018 * envelope);
    }
}

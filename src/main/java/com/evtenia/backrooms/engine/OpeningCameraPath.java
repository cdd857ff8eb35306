/*
 * Turns an opening time in seconds into a camera Pose by interpolating between timed keyframes,
 * using only fixed tables with no mutable state after class initialization. For most of the run
 * the camera walks a per-segment floor route with smooth-step easing. Keys between 285 s and 302 s
 * are instead joined by a Hermite spline whose tangents come from neighbouring keys. A walking
 * sway, a small handheld drift and a scripted jolt are then added to height, yaw, pitch and roll,
 * while the blue-signal and CRT phases bypass the keys and return fixed views.
 */
package com.evtenia.backrooms.engine;

/** Fixed authored camera path and film timing for the opening sequence. */
public final class OpeningCameraPath {
    /** Film time at which the opening animation starts. */
    public static final double FILM_START = 72.655989322656;
    /** Opening time of the blue signal frame. */
    public static final double BLUE_SIGNAL_START = 319.7364030697364;
    /** Opening time of the cut to the CRT room. */
    public static final double CRT_START = 322.78111444778114;
    /** Total length of the opening. */
    public static final double DURATION = 328.0780780780781;

    /**
     * Labels are chosen by shot(t) from time thresholds, not from the keys.
     */
    public enum Shot {
        WALL_PEEK, EMPTY_ROOMS, FLOOR_CABLES, CASES_AND_TRIPOD, FIELD_STATION,
        INSTRUMENT_INSPECTION, STATION_WIDE, FLOOR_OBJECT, EXIT_ARCH, NAVAL_JUNCTION,
        COMMERCIAL_CORRIDOR, SALE_NOTICE, FLOOR_DEBRIS, WALL_PEELING, RETURN_CORRIDOR,
        TROPICAL_ROOM, DOORWAY_RUSH, CAMERA_TUMBLE, FALLEN_CAMERA, BLUE_SIGNAL, CRT_ROOM
    }

    /**
     * y carries the eye height, filmTime is FILM_START plus the clamped opening time, and
     * blueSignal is true only in the blue-signal phase.
     */
    public record Pose(double x, double y, double z, double yaw, double pitch, double roll,
                       float horizontalFov, Shot shot, double filmTime, boolean blueSignal) {}

    /** A timed camera keyframe: floor position, orientation and eye height. */
    private record Key(double t, double x, double z, double yaw, double pitch, double roll, double eye) {}

    /**
     * Keys must stay in strictly increasing time order, because at divides by the gap between
     * neighbouring keys; at also reads the last key as the held pose of the blue-signal phase.
     */
    private static final Key[] KEYS = {
        new Key(0.0, 39.5, 55.2, 1.57079632679, 0.03, 0.025, 2.62),
        new Key(4.5, 39.5, 56.5, 1.57079632679, 0.02, 0.018, 2.62),
        new Key(7.0, 41.8, 56.5, 1.1, 0.04, -0.025, 2.62),
        new Key(11.0, 43.5, 56.5, 2.0, 0.06, 0.035, 2.62),
        new Key(15.0, 43.5, 56.5, 3.0, 0.08, 0.02, 2.62),
        new Key(17.0, 43.5, 56.5, 3.0, 1.10, 0.07, 2.6),
        new Key(20.0, 43.5, 56.5, 3.0, 0.96, 0.035, 2.59),
        new Key(23.0, 44.0, 56.5, 0.5, 0.10, -0.03, 2.62),
        new Key(29.0, 45.5, 58.0, 1.0, 0.06, 0.045, 2.62),
        new Key(35.0, 43.0, 60.0, -1.0, 0.08, -0.05, 2.62),
        new Key(42.0, 36.5, 58.0, -1.57079632679, 0.06, 0.025, 2.62),
        new Key(48.0, 35.5, 53.0, 0.0, 0.03, -0.035, 2.62),
        new Key(53.0, 35.5, 49.0, -1.3, 0.06, 0.025, 2.62),
        new Key(61.0, 30.0, 49.0, -1.57079632679, 0.64, 0.012, 2.6),
        new Key(69.0, 26.5, 49.0, -1.57079632679, 0.16, 0.04, 2.62),
        new Key(73.0, 23.5, 48.5, -1.75, 0.12, -0.035, 2.62),
        new Key(78.0, 18.0, 48.5, -1.6, 0.70, 0.04, 2.6),
        new Key(84.0, 13.5, 47.5, -0.06, 0.12, 0.065, 2.62),
        new Key(88.0, 11.0, 49.0, -2.05, 0.27, -0.06, 2.6),
        new Key(94.0, 11.5, 51.3, -1.79, 0.30, 0.025, 2.61),
        new Key(100.0, 14.0, 49.5, 0.79, 0.20, -0.015, 2.61),
        new Key(107.0, 17.6, 47.3, 0.0, 0.38, 0.025, 2.57),
        new Key(115.0, 17.6, 46.8, 0.0, 0.45, 0.04, 2.47),
        new Key(125.0, 17.6, 46.8, 0.04, 0.73, 0.025, 2.46),
        new Key(131.0, 17.6, 46.8, -0.025, 0.31, -0.025, 2.48),
        new Key(137.0, 17.6, 46.8, 0.0, 0.22, 0.045, 2.52),
        new Key(145.0, 17.6, 47.3, 0.2, 0.1, -0.025, 2.62),
        new Key(151.0, 16.0, 49.5, -2.72, 0.05, 0.018, 2.62),
        new Key(160.0, 16.0, 49.5, -2.72, 0.04, 0.024, 2.62),
        new Key(167.0, 14.5, 52, -2.55, 0.96, -0.03, 2.61),
        new Key(177.0, 14.5, 52, -2.55, 1.10, 0.04, 2.59),
        new Key(183.0, 14.5, 52, 0, -0.30, -0.03, 2.62),
        new Key(191.0, 14.5, 52, 3.14159265359, 0.10, 0.02, 2.62),
        new Key(199.0, 14, 55, 3.14159265359, 0.08, -0.045, 2.62),
        new Key(207.0, 14, 58, 3.14159265359, 0.09, 0.04, 2.62),
        new Key(214.0, 14, 62, 1.64, 0.02, -0.065, 2.62),
        new Key(222.0, 18.5, 62.2, 1.69, 0.10, 0.065, 2.61),
        new Key(229.0, 14, 63.5, 3.14159265359, 0.05, 0.025, 2.62),
        new Key(239.0, 14, 66.5, 3.14159265359, 0.05, -0.025, 2.62),
        new Key(248.0, 14, 68, 1.57079632679, 0.10, 0.06, 2.62),
        new Key(253.0, 14, 68, 1.57079632679, -0.65, 0.04, 2.62),
        new Key(257.0, 14, 68, 3.14159265359, 0.80, 0.020, 2.62),
        new Key(267.0, 14, 69.6, -1.57079632679, 0.10, -0.040, 2.62),
        new Key(274.0, 14, 70.5, 0, 0.06, 0.018, 2.62),
        new Key(282.0, 14, 70.5, 0, 0.05, -0.040, 2.62),
        new Key(285.0, 14, 70.5, 0, 0.05, 0.020, 2.62),
        new Key(286.4, 14, 72.1, 3.14159265359, 0.08, -0.060, 2.62),
        new Key(289.8, 14, 82, 3.14159265359, 0.07, 0.015, 2.62),
        new Key(293.3, 14, 90.2, 3.14159265359, 0.05, -0.040, 2.62),
        new Key(294.2, 15, 91.5, 2.4, 0.07, -0.060, 2.62),
        new Key(295.0, 17.5, 92, 1.57079632679, 0.06, 0.020, 2.62),
        new Key(297.2, 24.5, 92, 1.57079632679, 0.05, 0.040, 2.62),
        new Key(298.2, 26.5, 93.5, 3.14159265359, 0.08, 0.060, 2.62),
        new Key(299.2, 26.5, 96.7, 3.14159265359, 0.06, -0.040, 2.62),
        new Key(301.3, 26.5, 100.5, -0.85, -0.06, 0.035, 2.62),
        new Key(302.0, 26.5, 100.5, 0.30, -0.16, -0.040, 2.62),
        new Key(306.8, 30.9, 100.5, 1.57079632679, 0.18, 0.045, 2.62),
        new Key(309.15, 29.5, 100.7, -1.12, 0.05, -0.035, 2.62),
        new Key(310.3, 27.5, 100.8, -0.60, 0.05, 0.025, 2.62),
        new Key(311.55, 26.5, 100.25, -0.15, 0.08, 0.030, 2.62),
        // The camera is knocked over: eye height drops while it rolls onto its side.
        new Key(312.30, 26.5, 99.7, -.15, .50, .20, 2.52),
        new Key(312.55, 26.75, 100.1, 1.8, .70, 1.30, 2.2),
        new Key(313.00, 27.1, 100.45, 2.8, .50, 2.70, 1.7),
        new Key(313.45, 27.25, 100.8, 3.05, -1.30, 3.03, 1.12),
        new Key(314.20, 27.25, 100.8, 3.05, -0.80, 3.12, 1.1),
        new Key(319.73640307, 27.25, 100.8, 3.05, -0.80, 3.12, 1.1)
    };

    /**
     * Row i is the floor polyline, as x,z pairs, walked while time runs from key i to key i+1, so
     * there must be a row for every key gap; rows with repeated points keep the camera in place
     * while only its orientation changes.
     */
    private static final double[][] ROUTES = {
        {39.5, 55.2, 39.5, 56.5},
        {39.5, 56.5, 41.8, 56.5},
        {41.8, 56.5, 43.5, 56.5},
        {43.5, 56.5, 43.5, 56.5},
        {43.5, 56.5, 43.5, 56.5},
        {43.5, 56.5, 43.5, 56.5},
        {43.5, 56.5, 44, 56.5},
        {44, 56.5, 45.5, 58},
        {45.5, 58, 43, 60},
        {43, 60, 40, 60.5, 37.5, 60.5, 36.5, 58},
        {36.5, 58, 35.5, 53},
        {35.5, 53, 36, 53, 35.5, 49},
        {35.5, 49, 30, 49},
        {30, 49, 27.5, 48.5, 26.5, 49},
        {26.5, 49, 23.5, 48.5},
        {23.5, 48.5, 18, 48.5},
        {18, 48.5, 13.5, 47.5},
        {13.5, 47.5, 11, 49},
        {11, 49, 11.5, 51.3},
        {11.5, 51.3, 14, 49.5},
        {14, 49.5, 17.6, 47.3},
        {17.6, 47.3, 17.6, 46.8},
        {17.6, 46.8, 17.6, 46.8},
        {17.6, 46.8, 17.6, 46.8},
        {17.6, 46.8, 17.6, 46.8},
        {17.6, 46.8, 17.6, 47.3},
        {17.6, 47.3, 16, 49.5},
        {16, 49.5, 16, 49.5},
        {16, 49.5, 14.5, 52},
        {14.5, 52, 14.5, 52},
        {14.5, 52, 14.5, 52},
        {14.5, 52, 14.5, 52},
        {14.5, 52, 14, 55},
        {14, 55, 14, 58},
        {14, 58, 14, 62},
        {14, 62, 18.5, 62.2},
        {18.5, 62.2, 14, 63.5},
        {14, 63.5, 14, 66.5},
        {14, 66.5, 14, 68},
        {14, 68, 14, 68},
        {14, 68, 14, 68},
        {14, 68, 14, 69.6},
        {14, 69.6, 14, 70.5},
        {14, 70.5, 14, 70.5},
        {14, 70.5, 14, 70.5},
        {14, 70.5, 14, 72.1},
        {14, 72.1, 14, 82},
        {14, 82, 14, 90.2},
        {14, 90.2, 15, 91.5},
        {15, 91.5, 17.5, 92},
        {17.5, 92, 24.5, 92},
        {24.5, 92, 26.5, 93.5},
        {26.5, 93.5, 26.5, 96.7},
        {26.5, 96.7, 26.5, 100.5},
        {26.5, 100.5, 26.5, 100.5},
        {26.5, 100.5, 30.9, 100.5},
        {30.9, 100.5, 29.5, 100.7},
        {29.5, 100.7, 27.5, 100.8},
        {27.5, 100.8, 26.5, 100.25},
        {26.5, 100.25, 26.5, 99.7},
        {26.5, 99.7, 26.75, 100.1},
        {26.75, 100.1, 27.1, 100.45},
        {27.1, 100.45, 27.25, 100.8},
        {27.25, 100.8, 27.25, 100.8},
        {27.25, 100.8, 27.25, 100.8}
    };
    /**
     * Arc length of each route, filled by the static block below and scaled by the eased progress
     * in at.
     */
    private static final double[] LENGTHS = new double[ROUTES.length];

    private record AngularReaction(double yaw, double pitch, double roll) {}
    /**
     * Returned outside the jolt window so that nothing is added to the angles.
     */
    private static final AngularReaction STEADY = new AngularReaction(0, 0, 0);
    // Time, yaw, pitch and roll samples of the camera's jolt and recovery.
    private static final double[][] BIRD_REACTION = {
        {160.9, 0, 0, 0},
        {160.99, -0.016, 0.050, -0.045},
        {161.1, 0.012, 0.090, 0.050},
        {161.25, -0.024, -0.140, -0.100},
        {161.38, 0.020, -0.060, 0.090},
        {161.52, -0.016, 0.075, -0.040},
        {161.68, 0.080, 0.120, 0.035},
        {161.86, 0.130, 0.090, 0.035},
        {162.07, 0.060, -0.030, -0.090},
        {162.3, 0.015, -0.020, -0.035},
        {162.6, 0, 0, 0}
    };

    static {
        // Field initializers above run before this block because they come earlier in the text.
        // Route 9, for example, sums hypot(3, 0.5) + 2.5 + hypot(1, 2.5) ≈ 3.04 + 2.5 + 2.69 =
        // 8.23.
        for (int i = 0; i < ROUTES.length; i++) {
            double[] r = ROUTES[i];
            for (int j = 2; j < r.length; j += 2) {
                LENGTHS[i] += Math.hypot(r[j] - r[j - 2], r[j + 1] - r[j - 1]);
            }
        }
    }

    private OpeningCameraPath() {}

    /**
     * Times outside 0..DURATION are clamped, so overshooting times are accepted, but NaN and
     * infinities are rejected.
     */
    public static Pose at(double elapsed) {
        if (!Double.isFinite(elapsed)) throw new IllegalArgumentException("Non-finite opening time");
        double t = Math.max(0, Math.min(DURATION, elapsed));
        if (t >= CRT_START) {
            // The CRT view looks along a direction with horizontal parts 0.22 and 0.552 and a drop
            // of 0.078, and pans by at most 0.0015 rad with time since the cut.
            double q = t - CRT_START;
            // Fixed view of the CRT room with a very slight pan.
            return new Pose(54.98, 2.22, 74.40, Math.atan2(.22, .552) + Math.sin(q * .8) * .0015,
                -Math.atan2(.078, Math.hypot(.220, .552)), -.08, 78, Shot.CRT_ROOM, FILM_START + t, false);
        } else if (t >= BLUE_SIGNAL_START) {
            // Holds the final, fallen key exactly, with no sway, drift or jolt, and marks the
            // frame as the blue signal.
            Key k = KEYS[KEYS.length - 1];
            return new Pose(k.x, k.eye, k.z, k.yaw, k.pitch, k.roll, 78, Shot.BLUE_SIGNAL, FILM_START + t, true);
        }
        // The search stops at KEYS.length - 2 so that b always exists; t is below the last key
        // time here, so u stays in 0..1. For example, t = 2.25 lands in segment 0, between the
        // keys at 0 and 4.5.
        int index = 0;
        while (index < KEYS.length - 2 && t >= KEYS[index + 1].t) index++;
        Key a = KEYS[index], b = KEYS[index + 1];
        // For t = 2.25, u = 0.5 and ease = 0.5, so the walk covers 0.65 of route 0's length of
        // 1.3, giving x 39.5 and z 55.85.
        double u = (t - a.t) / (b.t - a.t);
        // Smooth-step easing starts and ends each segment at zero speed, so consecutive segments
        // join without a jump in velocity.
        double ease = u * u * (3 - 2 * u);
        double[] p = along(ROUTES[index], LENGTHS[index] * ease);
        // Speed of the eased walk along the route (derivative of the smooth-step).
        double movement = LENGTHS[index] / (b.t - a.t) * 6 * u * (1 - u);
        // The run between 285 s and 302 s follows a Hermite spline through the keys instead.
        boolean director = a.t >= 285 && b.t <= 302;
        // Director segments replace the route position with a spline through the keys' x and z, so
        // their ROUTES rows do not set the position; their lengths still feed distanceBefore for
        // later segments.
        if (director) {
            p = new double[]{position(index, u, true), position(index, u, false)};
            // movement becomes the spline's speed in units per second, the same unit as the
            // eased-walk speed.
            movement = Math.hypot(velocity(index, u, true), velocity(index, u, false));
        }
        // Sway grows with speed and reaches full strength at 0.75 units per second; in the t =
        // 2.25 example, movement ≈ 1.3 / 4.5 × 6 × 0.25 ≈ 0.43, so walking ≈ 0.58. From 311.844 s,
        // where the doorway rush begins, sway is off.
        double walking = t >= 311.844 ? 0 : Math.min(1, movement / 0.75);
        // Only director segments sprint, reaching full strength at 2.6 units per second; sprint
        // enlarges the sway and widens the field of view by up to 3.
        double sprint = director ? Math.min(1, movement / 2.6) : 0;
        // Two slow sines add at most 0.0045 rad of yaw drift, which stops from the 313.45 s key
        // on.
        double handheld = t >= 313.45 ? 0 : Math.sin(t * 1.13) * .0025 + Math.sin(t * .43) * .0020;
        // Sway phase follows the total distance walked: the route lengths of all earlier segments
        // plus the distance into this one. In director segments that distance is the straight line
        // from key a to the current point, not the spline's arc length.
        double phase = distanceBefore(index) + (director ? Math.hypot(p[0] - a.x, p[1] - a.z)
                : LENGTHS[index] * ease);
        // One body sway cycle per about 0.72 m of travel.
        phase *= 8.726646259971648;
        // Outside director segments, yaw turns the short way: from 3.14159 at 257 s to −1.5708 at
        // 267 s, the raw change of −4.71 wraps to +1.57.
        double yaw = director ? rotation(index, u) : a.yaw + angle(b.yaw - a.yaw) * ease;
        // The jolt adds to sway and drift and is zero outside 160.9–162.6 s.
        AngularReaction reaction = birdReaction(t);
        // Pitch sway lags the height sway by 0.35 rad, and roll uses half the phase, so it
        // completes one cycle for every two height cycles.
        return new Pose(p[0],
            mix(a.eye, b.eye, ease) + Math.sin(phase) * (.014 + .024 * sprint) * walking,
            p[1], yaw + handheld + reaction.yaw,
            mix(a.pitch, b.pitch, ease) + Math.sin(phase + .35) * (.004 + .010 * sprint) * walking + reaction.pitch,
            mix(a.roll, b.roll, ease) + Math.sin(phase * .5) * (.009 + .013 * sprint) * walking + reaction.roll,
            78f + (float) (sprint * 3), shot(t), FILM_START + t, false);
    }

    /** Smooth-step interpolation between the jolt samples; steady outside them. */
    private static AngularReaction birdReaction(double t) {
        // Both end samples are all zeros, so returning STEADY outside the open window leaves no
        // jump at either edge.
        if (t <= BIRD_REACTION[0][0] || t >= BIRD_REACTION[BIRD_REACTION.length - 1][0]) return STEADY;
        // The scan stops at the first sample not earlier than t; one exists because t is below the
        // last sample time.
        int i = 1;
        while (t > BIRD_REACTION[i][0]) i++;
        double[] a = BIRD_REACTION[i - 1], b = BIRD_REACTION[i];
        double q = (t - a[0]) / (b[0] - a[0]);
        // For example, t = 161.045 lies halfway between 160.99 and 161.1, so q = 0.5 after
        // smoothing and yaw = mix(−0.016, 0.012, 0.5) = −0.002.
        q = q * q * (3 - 2 * q);
        return new AngularReaction(mix(a[1], b[1], q), mix(a[2], b[2], q), mix(a[3], b[3], q));
    }

    /**
     * Sums the route lengths of all segments before index, in one pass on every call.
     */
    private static double distanceBefore(int index) {
        double d = 0;
        for (int i = 0; i < index; i++) d += LENGTHS[i];
        return d;
    }

    /**
     * Lets the spline code handle x and z with one code path, chosen by the flag.
     */
    private static double coordinate(Key k, boolean x) { return x ? k.x : k.z; }

    /**
     * Per-second slope of one coordinate at key i. The first and last keys and keys outside 285 ≤
     * t < 302 get zero, as does any key where the neighbouring slopes change sign or one is flat,
     * so the curve does not overshoot there. Otherwise the slope is the harmonic mean: at 289.8 s,
     * z slopes of 9.9/3.4 ≈ 2.91 and 8.2/3.5 ≈ 2.34 give 2.60.
     */
    private static double tangent(int i, boolean x) {
        if (i == 0 || i == KEYS.length - 1 || KEYS[i].t < 285 || KEYS[i].t >= 302) return 0;
        Key p = KEYS[i - 1], k = KEYS[i], n = KEYS[i + 1];
        double av = (coordinate(k, x) - coordinate(p, x)) / (k.t - p.t);
        double bv = (coordinate(n, x) - coordinate(k, x)) / (n.t - k.t);
        return av * bv <= 0 ? 0 : 2 * av * bv / (av + bv);
    }

    /**
     * Cubic Hermite form that returns a at u = 0 and b at u = 1, with ma and mb as slopes with
     * respect to u.
     */
    private static double hermite(double a, double b, double ma, double mb, double u) {
        return (2 * u * u * u - 3 * u * u + 1) * a + (u * u * u - 2 * u * u + u) * ma
            + (-2 * u * u * u + 3 * u * u) * b + (u * u * u - u * u) * mb;
    }

    /**
     * Tangents are per second, so they are multiplied by the segment's duration to become slopes
     * in u.
     */
    private static double position(int i, double u, boolean x) {
        Key a = KEYS[i], b = KEYS[i + 1];
        double dt = b.t - a.t;
        return hermite(coordinate(a, x), coordinate(b, x),
            tangent(i, x) * dt, tangent(i + 1, x) * dt, u);
    }

    /**
     * Time derivative of position: the u-derivative of the Hermite basis divided by dt, where dt
     * cancels in the tangent terms, giving units per second.
     */
    private static double velocity(int i, double u, boolean x) {
        Key a = KEYS[i], b = KEYS[i + 1];
        double dt = b.t - a.t;
        return ((6 * u * u - 6 * u) * coordinate(a, x)
            + (-6 * u * u + 6 * u) * coordinate(b, x)) / dt
            + (3 * u * u - 4 * u + 1) * tangent(i, x)
            + (3 * u * u - 2 * u) * tangent(i + 1, x);
    }

    /**
     * Yaw slope from the wrapped yaw change across both neighbours, with no overshoot limit;
     * unlike tangent, the key at exactly 285 s also gets zero.
     */
    private static double yawTangent(int i) {
        if (i == 0 || i == KEYS.length - 1 || KEYS[i].t <= 285 || KEYS[i].t >= 302) return 0;
        return angle(KEYS[i + 1].yaw - KEYS[i - 1].yaw) / (KEYS[i + 1].t - KEYS[i - 1].t);
    }

    /**
     * The end yaw is a.yaw plus the wrapped difference, so the spline turns the short way and may
     * leave the range −π..π.
     */
    private static double rotation(int i, double u) {
        Key a = KEYS[i], b = KEYS[i + 1];
        double dt = b.t - a.t;
        return hermite(a.yaw, a.yaw + angle(b.yaw - a.yaw),
            yawTangent(i) * dt, yawTangent(i + 1) * dt, u);
    }

    /**
     * The thresholds are separate from the key times; 311.844 and 312.469 match OpeningClarkPath's
     * RUSH_START and RUSH_END to three decimals.
     */
    private static Shot shot(double t) {
        if (t < 7) return Shot.WALL_PEEK;
        if (t < 53) return Shot.EMPTY_ROOMS;
        if (t < 73) return Shot.FLOOR_CABLES;
        if (t < 100) return Shot.CASES_AND_TRIPOD;
        if (t < 107) return Shot.FIELD_STATION;
        if (t < 145) return Shot.INSTRUMENT_INSPECTION;
        if (t < 167) return Shot.STATION_WIDE;
        if (t < 183) return Shot.FLOOR_OBJECT;
        if (t < 207) return Shot.EXIT_ARCH;
        if (t < 229) return Shot.NAVAL_JUNCTION;
        if (t < 248) return Shot.COMMERCIAL_CORRIDOR;
        if (t < 257) return Shot.SALE_NOTICE;
        if (t < 263) return Shot.FLOOR_DEBRIS;
        if (t < 274) return Shot.WALL_PEELING;
        if (t < 301.3) return Shot.RETURN_CORRIDOR;
        if (t < 311.844) return Shot.TROPICAL_ROOM;
        if (t < 312.469) return Shot.DOORWAY_RUSH;
        if (t < 314.2) return Shot.CAMERA_TUMBLE;
        return Shot.FALLEN_CAMERA;
    }

    /**
     * Returns the point at distance target along a polyline of x,z pairs, subtracting each piece's
     * length until target fits. The last piece takes any remainder, clamped to its end, and a
     * zero-length piece returns its start. Route 9 at target 4.0 goes 0.96 into the 2.5 piece,
     * giving x ≈ 39.04, z 60.5.
     */
    private static double[] along(double[] route, double target) {
        for (int i = 2; i < route.length; i += 2) {
            double length = Math.hypot(route[i] - route[i - 2], route[i + 1] - route[i - 1]);
            if (target <= length || i == route.length - 2) {
                double q = length < 1e-10 ? 0 : Math.max(0, Math.min(1, target / length));
                return new double[]{mix(route[i - 2], route[i], q), mix(route[i - 1], route[i + 1], q)};
            }
            target -= length;
        }
        // Reached only by a route with a single point, which has no pieces.
        return new double[]{route[0], route[1]};
    }

    private static double mix(double a, double b, double q) { return a + (b - a) * q; }

    /**
     * Wraps an angle into −π..π through atan2, so differences between angles take the short way
     * around.
     */
    private static double angle(double a) { return Math.atan2(Math.sin(a), Math.cos(a)); }
}

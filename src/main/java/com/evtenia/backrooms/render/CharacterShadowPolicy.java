/*
 * Pure rules for one character shadow: whether it is drawn and how strongly by distance, which
 * light casts it, and the frustum that light needs. The character is a sphere of BOUND_RADIUS
 * centred CENTER_HEIGHT above the actor, and the projection helpers require the light outside that
 * sphere plus clearance.
 */
package com.evtenia.backrooms.render;

/** Character-shadow selection and projection policy. */
public final class CharacterShadowPolicy {
    public static final int MIN_QUALITY = 2;
    public static final double MAX_DISTANCE = 24.0D;
    public static final double FADE_WIDTH = 4.0D;
    public static final double BOUND_RADIUS = 1.9874999999999998D;
    public static final double CENTER_HEIGHT = 1.325D;
    public static final double LIGHT_CLEARANCE = 0.15D;
    public static final double HYSTERESIS = 0.80D;
    public static final double NEAR_MIN = 0.05D;
    public static final double DEPTH_MARGIN = 0.10D;

    private CharacterShadowPolicy() {}

    public static boolean eligible(int quality, boolean shadows, double horizontalDistance) {
        return quality >= MIN_QUALITY && shadows && Double.isFinite(horizontalDistance)
                && horizontalDistance >= 0.0D && horizontalDistance < MAX_DISTANCE;
    }

    public static double fade(double horizontalDistance) {
        if (!Double.isFinite(horizontalDistance) || horizontalDistance < 0.0D) return 0.0D;
        // Full strength up to 20 blocks, then linear to zero at 24; at 22 this gives (24 − 22) / 4
        // = 0.5.
        return Math.max(0.0D, Math.min(1.0D, (MAX_DISTANCE - horizontalDistance) / FADE_WIDTH));
    }

    public static double centerY(double actorY) { return actorY + CENTER_HEIGHT; }

    /** The light must lie outside the bound radius plus the light clearance. */
    public static boolean candidateEligible(double distance) {
        // 2.1375 is BOUND_RADIUS 1.9875 plus LIGHT_CLEARANCE 0.15, which also keeps BOUND_RADIUS /
        // distance below 1 for asin.
        return Double.isFinite(distance) && distance > 2.1374999999999997D;
    }

    public static double score(double distance, double influenceRange, double red, double green,
            double blue, double intensity) {
        if (!candidateEligible(distance) || !Double.isFinite(influenceRange) || influenceRange <= 0.0D
                || !Double.isFinite(red) || !Double.isFinite(green) || !Double.isFinite(blue)
                || !Double.isFinite(intensity) || intensity <= 0.0D || red < 0.0D || green < 0.0D
                || blue < 0.0D) return 0.0D;
        double falloff = Math.max(0.0D, 1.0D - distance / influenceRange);
        // Rec. 709 luminance times intensity times a squared linear falloff; a light 4 away with
        // range 8 keeps a quarter.
        double luminance = (0.2126D * red + 0.7152D * green + 0.0722D * blue) * intensity
                * falloff * falloff;
        return Double.isFinite(luminance) && luminance > 0.0D ? luminance : 0.0D;
    }

    public static boolean retainPrevious(double previous, double best) {
        return Double.isFinite(previous) && Double.isFinite(best) && previous > 0.0D
                && best > 0.0D && previous >= HYSTERESIS * best;
    }

    public static int select(double[] scores, int previous) {
        int best = -1;
        double bestScore = 0.0D;
        for (int index = 0; index < scores.length; index++) {
            // Only strictly higher finite scores win, so ties keep the lower index and -1 means
            // none was positive.
            if (!Double.isFinite(scores[index]) || scores[index] <= bestScore) continue;
            best = index;
            bestScore = scores[index];
        }
        // The previous light stays while it scores at least 80 percent of the best, such as 0.85
        // against 1.0.
        return previous >= 0 && previous < scores.length
                && retainPrevious(scores[previous], bestScore) ? previous : best;
    }

    public static double perspectiveFov(double distance) {
        requireCandidate(distance);
        // Full angle of the cone tangent to the bound sphere; at distance 3.975 this is 2 ×
        // asin(0.5) = 60 degrees.
        return 2.0D * Math.asin(BOUND_RADIUS / distance);
    }

    public static double near(double distance) {
        requireCandidate(distance);
        // Near and far bracket the sphere plus a 0.1 margin, with near never below 0.05.
        return Math.max(NEAR_MIN, distance - BOUND_RADIUS - DEPTH_MARGIN);
    }

    public static double far(double distance) {
        requireCandidate(distance);
        return distance + BOUND_RADIUS + DEPTH_MARGIN;
    }

    private static void requireCandidate(double distance) {
        if (!candidateEligible(distance))
            throw new IllegalArgumentException("Light is inside the character shadow envelope");
    }
}

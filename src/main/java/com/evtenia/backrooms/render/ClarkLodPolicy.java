/*
 * Picks the far model with a 0.75-block latch around 8 blocks below quality 2 and 14 otherwise,
 * never while grabbed: at 14, far starts beyond 14.75 and ends at 13.25 or nearer, compared as
 * squares.
 */
package com.evtenia.backrooms.render;

/** Clark LOD latch. While grabbed, the high-detail model is always used. */
public final class ClarkLodPolicy {
    public static final float LOW_DISTANCE = 8.0F;
    public static final float HIGH_DISTANCE = 14.0F;
    public static final float HYSTERESIS = 0.75F;

    private ClarkLodPolicy() {}

    public static boolean useFar(boolean currentlyFar, boolean grabbed, int graphicsQuality,
            double distanceSquared) {
        if (grabbed) return false;
        double boundary = (graphicsQuality < 2 ? LOW_DISTANCE : HIGH_DISTANCE)
                + (currentlyFar ? -HYSTERESIS : HYSTERESIS);
        return distanceSquared > boundary * boundary;
    }
}

/*
 * Tells whether a level is within a squared distance of its retention radius, with levels named
 * boundary_ kept to at least 124 blocks and others using localRadius.
 */
package com.evtenia.backrooms.render;

/** Distance retention for imported boundary levels. */
final class ImportedBoundaryRange {
    static final double RADIUS = 124.0D;
    static final float FAR_CLIP = 128.0F;

    private ImportedBoundaryRange() {}

    static boolean includes(String level, double distanceSquared, double localRadius) {
        double radius = level.startsWith("boundary_") ? Math.max(localRadius, RADIUS) : localRadius;
        return distanceSquared < radius * radius;
    }
}

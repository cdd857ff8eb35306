/*
 * Decides whether a horizontal push presses the body against an owned surface. classify normalizes
 * the push and checks each strongly pushed axis through ownedFace; owned contact on both axes is a
 * corner, on one a wall.
 */
package com.evtenia.backrooms.engine;

import java.util.List;

/** Classifies a horizontal push against nearby surfaces as an owned wall or corner contact. */
public final class WorldEntryContact {
    /**
     * Farthest gap, in world units, at which a face still counts as touched.
     */
    public static final double REACH = .06;
    private static final double EPSILON = 1e-5;

    public record Box(double minX, double minY, double minZ,
                      double maxX, double maxY, double maxZ) {}
    public record Surface(Box box, boolean owned) {}

    public static WorldEntryPolicy.Contact classify(Box body, double pushX, double pushZ,
                                                    List<Surface> surfaces) {
        if (!Double.isFinite(pushX) || !Double.isFinite(pushZ)) {
            return WorldEntryPolicy.Contact.NONE;
        }
        double length = Math.hypot(pushX, pushZ);
        // Example: push (3, 4) has length 5 and becomes (.6, .8); both components exceed .15, so
        // both axes are tested.
        if (length <= .2) return WorldEntryPolicy.Contact.NONE;
        pushX /= length; pushZ /= length;
        boolean x = Math.abs(pushX) > .15 && ownedFace(body, pushX, true, surfaces);
        boolean z = Math.abs(pushZ) > .15 && ownedFace(body, pushZ, false, surfaces);
        return x && z ? WorldEntryPolicy.Contact.OWN_CORNER
                : x || z ? WorldEntryPolicy.Contact.OWN_WALL : WorldEntryPolicy.Contact.NONE;
    }

    private static boolean ownedFace(Box b, double direction, boolean xAxis,
                                     List<Surface> surfaces) {
        double nearest = REACH + EPSILON;
        boolean owned = false;
        for (Surface surface : surfaces) {
            Box s = surface.box;
            // A surface counts only if it overlaps the body vertically by more than .03 and
            // sideways across the other horizontal axis.
            if (s.maxY <= b.minY + .03 || s.minY >= b.maxY - .03) continue;
            if (xAxis ? s.maxZ <= b.minZ + EPSILON || s.minZ >= b.maxZ - EPSILON
                    : s.maxX <= b.minX + EPSILON || s.minX >= b.maxX - EPSILON) continue;
            // Gap from the body's leading face to the surface's facing side; overlap up to EPSILON
            // still counts as touching.
            double gap = xAxis
                    ? (direction > 0 ? s.minX - b.maxX : b.minX - s.maxX)
                    : (direction > 0 ? s.minZ - b.maxZ : b.minZ - s.maxZ);
            if (gap < -EPSILON || gap > REACH + EPSILON) continue;
            // The nearest face decides: a closer unowned face hides an owned one behind it, while
            // faces tied within EPSILON count as owned if any of them is.
            if (gap < nearest - EPSILON) {
                nearest = gap; owned = surface.owned;
            } else if (Math.abs(gap - nearest) <= EPSILON) {
                owned |= surface.owned;
            }
        }
        return owned;
    }

    private WorldEntryContact() {}
}

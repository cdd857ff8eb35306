/*
 * Looks upward from points ahead of and to the right of the player for a downward-facing overhead
 * surface. It stores a contact point just below that surface when it lies within a height band
 * above the feet.
 */
package com.evtenia.backrooms.engine;

/** Finds a downward-facing doorway lintel ahead of and to the right of the player. */
public final class ClarkDoorwayContact {
    /**
     * Probes run from farthest to nearest, and the first qualifying hit decides the result.
     */
    private static final double[] FORWARD_PROBES = {0.38, 0.22, 0.1};

    private final SurfaceSweep sweep = new SurfaceSweep();

    public double x;
    public double y;
    public double z;

    public boolean find(World world, double playerX, double playerY, double playerZ,
                        double yaw) {
        // Forward is (sin yaw, -cos yaw) and right is (cos yaw, sin yaw). Each probe is offset
        // 0.25 to the right.
        double forwardX = Math.sin(yaw);
        double forwardZ = -Math.cos(yaw);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        for (double ahead : FORWARD_PROBES) {
            double probeX = playerX + forwardX * ahead + rightX * 0.25;
            double probeZ = playerZ + forwardZ * ahead + rightZ * 0.25;
            // The vertical sweep runs from 2.0 to 2.82 above the feet. Its result fields are read
            // only when trace returns true.
            if (!sweep.trace(world,
                    probeX, playerY + 2.0, probeZ,
                    probeX, playerY + 2.82, probeZ,
                    0.015, 0.015, 0.015, null)) {
                continue;
            }
            // Hits whose ny is -0.35 or above are skipped.
            if (sweep.ny >= -0.35) {
                continue;
            }
            x = probeX;
            // The hit height is 2.0 + 0.82·fraction, and the point is placed 0.17 below it. For
            // example, fraction 0.5 gives playerY + 2.24.
            y = playerY + 2.0 + 0.82 * sweep.fraction - 0.17;
            z = probeZ;
            // The first hit with a qualifying ny ends the search even if its height is out of
            // band. In that case the fields are still overwritten but false is returned.
            return y > playerY + 2.03 && y <= playerY + 2.42;
        }
        return false;
    }
}

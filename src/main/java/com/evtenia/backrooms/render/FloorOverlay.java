/*
 * Gives a render-only floor height. The constructor keeps the flat, upward-facing triangles with
 * precomputed data, and height lifts a physical Y to the highest of those triangles under the
 * point that is above it by at most MAX_LIFT.
 */
package com.evtenia.backrooms.render;

import java.util.ArrayList;
import java.util.List;

public final class FloorOverlay {
    /** Maximum render-only correction above the physical floor height. */
    public static final double MAX_LIFT = 0.03D;
    private final double[][] triangles;

    public FloorOverlay(List<float[]> streams) {
        List<double[]> accepted = new ArrayList<>();
        for (float[] vertices : streams) {
            // Vertices are 8 floats with the position first, so a triangle is 24 floats; float 4
            // of each vertex is read as the upward normal part.
            if (vertices.length % 24 != 0) throw new IllegalArgumentException("Incomplete floor triangles");
            for (int i = 0; i < vertices.length; i += 24) {
                for (int j = 0; j < 24; j++) {
                    if (!Float.isFinite(vertices[i + j])) {
                        throw new IllegalArgumentException("Non-finite floor triangle");
                    }
                }
                // Only near-upward normals with all three heights within 1e-5 count as floor.
                if (vertices[i + 4] < 0.999D || vertices[i + 12] < 0.999D
                        || vertices[i + 20] < 0.999D) continue;
                if (Math.abs(vertices[i + 1] - vertices[i + 9]) > 1.0E-5D
                        || Math.abs(vertices[i + 1] - vertices[i + 17]) > 1.0E-5D) continue;
                double ax = vertices[i];
                double az = vertices[i + 2];
                double bx = vertices[i + 8];
                double bz = vertices[i + 10];
                double cx = vertices[i + 16];
                double cz = vertices[i + 18];
                // Shared barycentric denominator, twice the signed XZ area; near zero means a
                // degenerate triangle.
                double denominator = (bz - cz) * (ax - cx) + (cx - bx) * (az - cz);
                if (Math.abs(denominator) < 1.0E-10D) continue;
                // Row layout: A, B, C in XZ, height, denominator, then min X, min Z, max X, max Z.
                accepted.add(new double[]{ax, az, bx, bz, cx, cz, vertices[i + 1], denominator,
                        Math.min(ax, Math.min(bx, cx)), Math.min(az, Math.min(bz, cz)),
                        Math.max(ax, Math.max(bx, cx)), Math.max(az, Math.max(bz, cz))});
            }
        }
        triangles = accepted.toArray(double[][]::new);
    }

    public double height(double x, double physicalY, double z) {
        if (!Double.isFinite(x) || !Double.isFinite(physicalY) || !Double.isFinite(z)) return physicalY;
        double result = physicalY;
        for (double[] t : triangles) {
            // Heights at or below the current result are skipped so the highest match wins; with
            // physical Y 64.0 a triangle at 64.02 applies but one at 64.05 does not.
            if (t[6] <= result || t[6] > physicalY + MAX_LIFT) continue;
            if (x < t[8] - 1.0E-7D || z < t[9] - 1.0E-7D
                    || x > t[10] + 1.0E-7D || z > t[11] + 1.0E-7D) continue;
            double alpha = ((t[3] - t[5]) * (x - t[4]) + (t[4] - t[2]) * (z - t[5])) / t[7];
            double beta = ((t[5] - t[1]) * (x - t[4]) + (t[0] - t[4]) * (z - t[5])) / t[7];
            // Barycentric weights of A and B with a 1e-7 tolerance so points on edges still count.
            if (alpha >= -1.0E-7D && beta >= -1.0E-7D && alpha + beta <= 1.0000001D) result = t[6];
        }
        return result;
    }
}

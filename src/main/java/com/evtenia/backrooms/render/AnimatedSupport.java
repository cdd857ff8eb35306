/*
 * Treats the lower half of a skinned model as foot-support samples and, after each pose, derives a
 * contact point and an elliptical footprint from them. The constructor fixes a column-major 4x4
 * normalization matrix and a cutoff at half the height. Each add keeps only vertices at or below
 * that cutoff. update then skins and normalizes those vertices and writes x, y, z, rx, rz and
 * valid.
 */
package com.evtenia.backrooms.render;

import java.util.ArrayList;
import java.util.List;

public final class AnimatedSupport {
    /**
     * Kept 16-float vertices, the palette array as passed (so later writes to it are seen by
     * update), and room for three posed coordinates per kept vertex.
     */
    private record Samples(float[] vertices, float[] palette, double[] posed) {}

    private final List<Samples> batches = new ArrayList<>();
    private final float[] normalization;
    private final double ceiling;
    /**
     * Outputs of update; rx and rz read 0.25 until an update succeeds, and all five keep their
     * last values while valid is false.
     */
    public double x, y, z, rx = 0.25D, rz = 0.25D;
    public boolean valid;
    public int sampleCount;

    public AnimatedSupport(float[] normalization, double height) {
        if (normalization.length != 16 || height <= 0.0D) throw new IllegalArgumentException("Invalid support transform");
        this.normalization = normalization.clone();
        this.ceiling = height * 0.5D;
    }

    public void add(float[] vertices, float[] palette) {
        if (vertices.length % 16 != 0 || palette.length % 16 != 0) throw new IllegalArgumentException("Invalid support skin");
        int count = 0;
        for (int i = 0; i < vertices.length; i += 16) {
            // Row 1 of the normalization matrix applied to the rest position in floats 0 to 2;
            // this first pass only counts, so the kept array gets its exact size.
            double py = normalization[1] * vertices[i] + normalization[5] * vertices[i + 1]
                    + normalization[9] * vertices[i + 2] + normalization[13];
            if (py <= ceiling) count += 16;
        }
        if (count == 0) return;
        float[] selected = new float[count];
        int target = 0;
        for (int i = 0; i < vertices.length; i += 16) {
            double py = normalization[1] * vertices[i] + normalization[5] * vertices[i + 1]
                    + normalization[9] * vertices[i + 2] + normalization[13];
            if (py > ceiling) continue;
            System.arraycopy(vertices, i, selected, target, 16);
            target += 16;
        }
        batches.add(new Samples(selected, palette, new double[(count / 16) * 3]));
        sampleCount += count / 16;
    }

    public void update() {
        double lowest = Double.POSITIVE_INFINITY;
        for (Samples batch : batches) {
            float[] v = batch.vertices;
            float[] p = batch.palette;
            double[] posed = batch.posed;
            // Floats 8 to 11 hold up to four joint indices and 12 to 15 their weights; each index
            // picks a 16-float column-major joint matrix.
            for (int i = 0, j = 0; i < v.length; i += 16, j += 3) {
                double px = 0.0D, py = 0.0D, pz = 0.0D;
                for (int influence = 0; influence < 4; influence++) {
                    float weight = v[i + 12 + influence];
                    if (weight == 0.0F) continue;
                    int m = ((int) v[i + 8 + influence]) * 16;
                    if (m < 0 || m + 15 >= p.length) throw new IllegalStateException("Support joint outside palette");
                    px += weight * (p[m] * v[i] + p[m + 4] * v[i + 1] + p[m + 8] * v[i + 2] + p[m + 12]);
                    py += weight * (p[m + 1] * v[i] + p[m + 5] * v[i + 1] + p[m + 9] * v[i + 2] + p[m + 13]);
                    pz += weight * (p[m + 2] * v[i] + p[m + 6] * v[i + 1] + p[m + 10] * v[i + 2] + p[m + 14]);
                }
                posed[j] = normalization[0] * px + normalization[4] * py + normalization[8] * pz + normalization[12];
                posed[j + 1] = normalization[1] * px + normalization[5] * py + normalization[9] * pz + normalization[13];
                posed[j + 2] = normalization[2] * px + normalization[6] * py + normalization[10] * pz + normalization[14];
                lowest = Math.min(lowest, posed[j + 1]);
            }
        }
        // With no samples lowest stays infinite, and a NaN from Math.min also fails this test.
        valid = Double.isFinite(lowest);
        if (!valid) return;
        double minX = Double.POSITIVE_INFINITY, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxZ = maxX;
        for (Samples batch : batches) {
            for (int i = 0; i < batch.posed.length; i += 3) {
                if (batch.posed[i + 1] <= lowest + 0.02D) {
                    minX = Math.min(minX, batch.posed[i]);
                    maxX = Math.max(maxX, batch.posed[i]);
                    minZ = Math.min(minZ, batch.posed[i + 2]);
                    maxZ = Math.max(maxZ, batch.posed[i + 2]);
                }
            }
        }
        x = (minX + maxX) * 0.5D;
        y = lowest;
        z = (minZ + maxZ) * 0.5D;
        // A contact patch 0.5 wide gives 0.5 × 0.7071 + 0.16 ≈ 0.514, and no radius drops below
        // 0.22.
        rx = Math.max(0.22D, (maxX - minX) * Math.sqrt(0.5D) + 0.16D);
        rz = Math.max(0.22D, (maxZ - minZ) * Math.sqrt(0.5D) + 0.16D);
    }
}

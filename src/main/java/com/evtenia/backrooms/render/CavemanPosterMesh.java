/*
 * Builds a fixed two-sided poster quad, two triangles per side, each vertex holding position,
 * normal and texture u and v. The quad is 0.875 wide, centred on X, rises 2.15625 from the origin
 * and is rotated −5 degrees in the Y–Z plane; the back face sits 0.004 behind, winds the other way
 * and has the opposite normal.
 */
package com.evtenia.backrooms.render;

public final class CavemanPosterMesh {
    private CavemanPosterMesh() {}

    public static float[] vertices() {
        double angle = Math.toRadians(-5.0D);
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        float[] out = new float[96];
        double[][] uv = {{0.0D, 1.0D}, {1.0D, 1.0D}, {1.0D, 0.0D}, {0.0D, 0.0D}};
        int at = 0;
        for (int side = 0; side < 2; side++) {
            int sign = side == 0 ? -1 : 1;
            int[] corners = side == 0 ? new int[]{0, 3, 2, 0, 2, 1} : new int[]{0, 1, 2, 0, 2, 3};
            for (int corner : corners) {
                // A v of 1 maps to the bottom edge and 0 to the top, while the stored u is
                // mirrored.
                double y = (1.0D - uv[corner][1]) * 2.15625D;
                double z = side * 0.004D;
                out[at++] = (float) ((uv[corner][0] - 0.5D) * 0.875D);
                out[at++] = (float) (y * cosine - z * sine);
                out[at++] = (float) (y * sine + z * cosine);
                out[at++] = 0.0F;
                out[at++] = (float) (-sign * sine);
                out[at++] = (float) (sign * cosine);
                out[at++] = (float) (1.0D - uv[corner][0]);
                out[at++] = (float) uv[corner][1];
            }
        }
        return out;
    }
}

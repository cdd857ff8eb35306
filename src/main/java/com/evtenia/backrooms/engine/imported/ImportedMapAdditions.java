/*
 * Loads additions.json for one geometry hash into immutable lists of extra boxes, point lights,
 * water volumes and light-exclusion boxes, and answers position queries against them. Any
 * out-of-range value is rejected with an IOException. Every box array holds six numbers, minX,
 * minY, minZ, maxX, maxY, maxZ, checked by bounds(). Each box gets triangle data either authored
 * in the file or generated from those bounds. A missing file gives the shared EMPTY instance.
 * Region names come from fixed coordinate ranges in code, not from the file.
 */
package com.evtenia.backrooms.engine.imported;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.evtenia.backrooms.engine.World;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Validated map-level additions: extra boxes, lights, water volumes and source light exclusions. */
public final class ImportedMapAdditions {
    /**
     * Vertices hold eight floats per vertex: position, normal and texture coordinate. Emission is
     * null when the file gives none.
     */
    public record Box(String name, int id, int material, double[] bounds,
                      float[] vertices, float[] tint, int collisionMask,
                      float[] emission) {}

    public record Water(String name, double minX, double minZ,
                        double maxX, double maxZ, double surfaceY, double floorY) {
        /**
         * The test is strict inside the horizontal rectangle and below the surface, but the floor
         * end is inclusive and reaches 0.08 below floorY, so a point at floorY - 0.05 still
         * counts.
         */
        public boolean contains(double x, double y, double z) {
            return x > minX && x < maxX && z > minZ && z < maxZ
                    && y < surfaceY && y >= floorY - 0.08;
        }
    }

    public static final ImportedMapAdditions EMPTY = new ImportedMapAdditions(
            List.of(), List.of(), List.of(), List.of());
    public final List<Box> boxes;
    public final List<World.PointLight> lights;
    public final List<Water> waters;
    private final List<double[]> sourceLightExclusions;

    private ImportedMapAdditions(List<Box> boxes, List<World.PointLight> lights,
                                 List<Water> waters, List<double[]> excludes) {
        this.boxes = List.copyOf(boxes); this.lights = List.copyOf(lights);
        this.waters = List.copyOf(waters); sourceLightExclusions = List.copyOf(excludes);
    }

    /** Whether a source light at this point lies inside one of the exclusion boxes. */
    public boolean suppressSourceLight(double x, double y, double z) {
        // All six faces are inclusive, so a light lying exactly on an exclusion box's face is
        // suppressed.
        for (double[] b : sourceLightExclusions)
            if (x >= b[0] && x <= b[3] && y >= b[1] && y <= b[4]
                    && z >= b[2] && z <= b[5]) return true;
        return false;
    }

    public double waterSurface(double x, double y, double z) {
        // The first water in file order that contains the point wins; NaN means the point is in no
        // water.
        for (Water water : waters) if (water.contains(x, y, z)) return water.surfaceY;
        return Double.NaN;
    }

    /**
     * Tests run in a fixed order and the first match wins, so overlapping ranges resolve by their
     * position here. For example, eye (-120, 1, 70) misses the first four boxes and enters the
     * large block. It is not below x -125.1, and its z is under 81 but not under 65, so it gets
     * the Yellow Gallery name. Returns null outside every range.
     */
    public String region(double eyeX, double eyeY, double eyeZ) {
        if (eyeY > -3 && eyeY < 6) {
            if (eyeX > -153.8 && eyeX < -148.1 && eyeZ > 100 && eyeZ < 109)
                return "Captain Clark's Furniture";
            if (eyeX > -125.3 && eyeX < -110.3 && eyeZ >= 114 && eyeZ < 134.3)
                return "The Furniture Pile";
            if (eyeX > -155.3 && eyeX < -130.2 && eyeZ > 64.7 && eyeZ < 113.2)
                return "The Indoor Street";
            if (eyeX > -110.3 && eyeX < -98.7 && eyeZ >= 114 && eyeZ < 126.3)
                return "The Tropical Room";
            if (eyeX > -130.3 && eyeX < -98.7 && eyeZ > 40.4 && eyeZ < 114.3) {
                if (eyeX < -125.1) return "The Return Gallery";
                if (eyeZ < 48) return "The Poolrooms";
                if (eyeZ < 65) return "The Field Station";
                if (eyeZ < 81) return "The Yellow Gallery";
                if (eyeZ < 96) return "The Naval Passage";
                return "The Retail Gallery";
            }
        }
        // At x ≥ -124.6 this box counts only below y = -3. Eye (-120, 0, -60) fails that test and
        // falls through to the last range, which overlaps this one.
        if (eyeX > -137 && eyeX < -113 && eyeZ > -64.5 && eyeZ < -54.8
                && eyeY > -9 && eyeY < 3 && (eyeX < -124.6 || eyeY < -3))
            return "The Service Stairwell";
        if (eyeX > -124 && eyeX < -94 && eyeZ > 1 && eyeZ < 42
                && eyeY > -5 && eyeY < 4) return "The Poolrooms";
        if (eyeX > -124.6 && eyeX < -108.7 && eyeZ > -65.3 && eyeZ < -48.7
                && eyeY > -3 && eyeY < 3) return "The Christmas Room";
        return null;
    }

    public static ImportedMapAdditions load(Path file, String geometryHash,
                                            int materialCount) throws IOException {
        // A missing file is not an error and returns EMPTY; a present file must be schema 1 and
        // carry this geometry's hash.
        if (!Files.isRegularFile(file)) return EMPTY;
        try (Reader in = Files.newBufferedReader(file)) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1
                    || !geometryHash.equals(root.get("geometry_sha256").getAsString()))
                throw new IOException("Additions belong to a different export");
            List<Box> boxes = new ArrayList<>(); List<World.PointLight> lights = new ArrayList<>();
            List<Water> waters = new ArrayList<>(); List<double[]> excludes = new ArrayList<>();
            JsonArray list = root.getAsJsonArray("boxes");
            if (list.size() > 4096) throw new IOException("Too many map additions");
            // Ids count down from here in file order, so the first box gets -100000 and the second
            // -100001.
            int id = -100000;
            for (JsonElement entry : list) {
                JsonObject box = entry.getAsJsonObject();
                double[] b = bounds(box.getAsJsonArray("bounds"));
                int mat = box.get("material").getAsInt();
                if (mat < 0 || mat >= materialCount) throw new IOException("Unknown addition material");
                // uv_scale defaults to 1 and must lie in (0, 32]. Tint defaults to opaque white,
                // and each of its four channels must lie in [0, 1].
                float uv = box.has("uv_scale") ? (float) finite(box.get("uv_scale").getAsDouble()) : 1;
                if (uv <= 0 || uv > 32) throw new IOException("Invalid addition texture scale");
                float[] tint = {1,1,1,1};
                if (box.has("tint")) {
                    JsonArray t = box.getAsJsonArray("tint");
                    if (t.size() != 4) throw new IOException("Invalid addition tint");
                    for (int k = 0; k < 4; k++) {
                        tint[k] = (float) finite(t.get(k).getAsDouble());
                        if (tint[k] < 0 || tint[k] > 1) throw new IOException("Invalid addition tint");
                    }
                }
                float[] vertices = box.has("vertices")
                        ? authoredVertices(box.getAsJsonArray("vertices"), b) : boxVertices(b, uv);
                String name = box.get("name").getAsString();
                // An absent collision_mask means 7. Any other mask is rejected, except 5 on one
                // named panel and 1 on three named floor pieces whose height, maxY - minY, is
                // under 0.25.
                int mask = box.has("collision_mask") ? box.get("collision_mask").getAsInt() : 7;
                boolean lowFloorDecoration = Set.of("film_floor_bird_feathers",
                        "film_floor_bird_wing_tips", "film_floor_bird_beak")
                        .contains(name) && mask == 1 && b[4] - b[1] < 0.25;
                if (mask != 7 && !(name.equals("film_chair_exit_noclip_panel") && mask == 5)
                        && !lowFloorDecoration)
                    throw new IOException("Unexpected non-solid map addition");
                // Emission stays null unless given, and then needs exactly three channels, each in
                // [0, 8].
                float[] emission = null;
                if (box.has("emission")) {
                    JsonArray values = box.getAsJsonArray("emission");
                    if (values.size() != 3) throw new IOException("Invalid addition emission");
                    emission = new float[3];
                    for (int k = 0; k < 3; k++) {
                        emission[k] = (float) finite(values.get(k).getAsDouble());
                        if (emission[k] < 0 || emission[k] > 8) throw new IOException("Invalid addition emission");
                    }
                }
                boxes.add(new Box(name, id--, mat, b, vertices, tint, mask, emission));
            }
            for (JsonElement entry : root.getAsJsonArray("lights")) {
                JsonObject l = entry.getAsJsonObject();
                JsonArray p = l.getAsJsonArray("position"), c = l.getAsJsonArray("color");
                float intensity = (float) finite(l.get("intensity").getAsDouble());
                float radius = (float) finite(l.get("radius").getAsDouble());
                // Intensity must be in [0, 20] and radius in (0, 40]. Position and colour are read
                // by index, so a short array fails with an IndexOutOfBoundsException, which is
                // turned into an IOException below.
                if (intensity < 0 || intensity > 20 || radius <= 0 || radius > 40)
                    throw new IOException("Invalid addition light");
                lights.add(new World.PointLight(finite(p.get(0).getAsDouble()),
                        finite(p.get(1).getAsDouble()), finite(p.get(2).getAsDouble()),
                        (float) finite(c.get(0).getAsDouble()), (float) finite(c.get(1).getAsDouble()),
                        (float) finite(c.get(2).getAsDouble()), intensity, radius));
            }
            // The 128-light cap is checked only after every light has been parsed and validated.
            if (lights.size() > 128) throw new IOException("Too many addition lights");
            for (JsonElement entry : root.getAsJsonArray("water")) {
                JsonObject w = entry.getAsJsonObject(); double[] b = bounds(w.getAsJsonArray("bounds"));
                // Water takes its rectangle from the x and z bounds, its surface from maxY and its
                // floor from minY.
                waters.add(new Water(w.get("name").getAsString(), b[0], b[2], b[3], b[5], b[4], b[1]));
            }
            for (JsonElement entry : root.getAsJsonArray("source_light_exclusions"))
                excludes.add(bounds(entry.getAsJsonArray()));
            return new ImportedMapAdditions(boxes, lights, waters, excludes);
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException | JsonParseException
                 | UnsupportedOperationException | ClassCastException | IndexOutOfBoundsException e) {
            // Gson and lookup failures become IOException, so callers see one failure type; a
            // missing array key, for example, gives null and then a NullPointerException.
            // IOExceptions thrown above pass through unchanged.
            throw new IOException("Invalid imported map additions", e);
        }
    }

    private static double finite(double value) throws IOException {
        if (!Double.isFinite(value)) throw new IOException("Non-finite map addition");
        return value;
    }

    /**
     * Length must be a whole number of 24-float triangles, at most 49152 floats, or 2048
     * triangles. A double can be finite yet overflow to float infinity, hence the second check.
     * Each vertex's position must lie within the box bounds plus 1e-5, and the squared length of
     * its normal must be within 1e-4 of 1.
     */
    private static float[] authoredVertices(JsonArray a, double[] b) throws IOException {
        if (a.size() < 24 || a.size() % 24 != 0 || a.size() > 49152)
            throw new IOException("Invalid authored triangle count");
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (float) finite(a.get(i).getAsDouble());
            if (!Float.isFinite(out[i])) throw new IOException("Authored vertex exceeds float range");
        }
        for (int i = 0; i < out.length; i += 8) {
            for (int k = 0; k < 3; k++) if (out[i + k] < b[k] - 1e-5 || out[i + k] > b[k + 3] + 1e-5)
                throw new IOException("Authored sign exceeds collision bounds");
            double n = 0; for (int k = 3; k < 6; k++) n += out[i + k] * out[i + k];
            if (Math.abs(n - 1) > 1e-4) throw new IOException("Invalid authored normal");
        }
        return out;
    }

    /**
     * Each axis needs min strictly below max and an extent of at most 100, so a flat or inverted
     * box is rejected.
     */
    private static double[] bounds(JsonArray a) throws IOException {
        if (a.size() != 6) throw new IOException("Invalid map addition bounds");
        double[] b = new double[6];
        for (int k = 0; k < 6; k++) b[k] = finite(a.get(k).getAsDouble());
        for (int k = 0; k < 3; k++) if (b[k] >= b[k + 3] || b[k+3] - b[k] > 100)
            throw new IOException("Invalid map addition extent");
        return b;
    }

    /**
     * Builds 288 floats: six faces in the order -Z, +Z, -X, +X, +Y, -Y, each split into two
     * triangles from corners 0,1,2 and 0,2,3. Texture coordinates are world positions times uv,
     * using (x, y) on Z faces, (z, y) on X faces and (z, x) on Y faces. So a uv of 2 maps a 1-unit
     * span to coordinates 0 through 2.
     */
    private static float[] boxVertices(double[] b, float uv) {
        double[][] p = {{b[0],b[1],b[2]},{b[3],b[1],b[2]},{b[3],b[4],b[2]},{b[0],b[4],b[2]},
                        {b[0],b[1],b[5]},{b[3],b[1],b[5]},{b[3],b[4],b[5]},{b[0],b[4],b[5]}};
        int[][] faces = {{3,2,1,0},{4,5,6,7},{0,4,7,3},{2,6,5,1},{7,6,2,3},{0,1,5,4}};
        float[][] normals = {{0,0,-1},{0,0,1},{-1,0,0},{1,0,0},{0,1,0},{0,-1,0}};
        float[] out = new float[48 * 6]; int at = 0;
        for (int f = 0; f < 6; f++) for (int corner : new int[] {0,1,2,0,2,3}) {
            double[] v = p[faces[f][corner]];
            out[at++] = (float) v[0]; out[at++] = (float) v[1]; out[at++] = (float) v[2];
            out[at++] = normals[f][0]; out[at++] = normals[f][1]; out[at++] = normals[f][2];
            out[at++] = (float) (v[f < 2 ? 0 : 2] * uv);
            out[at++] = (float) (v[f < 4 ? 1 : 0] * uv);
        }
        return out;
    }
}

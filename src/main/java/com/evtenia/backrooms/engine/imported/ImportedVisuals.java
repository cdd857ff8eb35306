/*
 * Parses visuals.json for one geometry hash into a texture table with pixel sizes, materials
 * indexed by id, one render group per geometry group, and a list of lights. Bad values are
 * rejected with an IOException. Texture references in materials must name entries of that table.
 * Group slots are sized by the group count the caller takes from the geometry. The sizes kept for
 * each texture feed the memory estimate.
 */
package com.evtenia.backrooms.engine.imported;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Material, texture and lighting metadata for an imported map. */
public final class ImportedVisuals {
    public record Material(float[] color, String albedo, String normal,
                           String packed, String emissive, float[] emission,
                           float roughness, float metallic, int alphaMode,
                           float fallbackRoughness, float fallbackMetallic) {
        /**
         * The shorter constructor sets fallback roughness to roughness. It sets fallback metallic
         * to metallic when there is no packed texture, and to 0 when there is one.
         */
        public Material(float[] color, String albedo, String normal,
                        String packed, String emissive, float[] emission,
                        float roughness, float metallic, int alphaMode) {
            this(color, albedo, normal, packed, emissive, emission,
                    roughness, metallic, alphaMode, roughness,
                    packed == null ? metallic : 0f);
        }
    }
    public record Group(boolean visible, boolean castsShadow, float[] neon) {}
    public record Light(int id, float[] position, float[] direction,
                        float[] color, float intensity, float radius,
                        float cone, boolean shadows) {}

    public final Material[] materials;
    public final Group[] groups;
    public final List<Light> lights;
    public final Set<String> textures;
    /**
     * Width and height for each texture name, taken from the textures table.
     */
    private final Map<String, int[]> textureDimensions;

    private ImportedVisuals(Material[] m, Group[] g, List<Light> l,
                            Set<String> textures,
                            Map<String, int[]> dimensions) {
        materials = m; groups = g; lights = List.copyOf(l);
        this.textures = Set.copyOf(textures);
        textureDimensions = Map.copyOf(dimensions);
    }

    /** Estimated byte size of a texture scaled down to the given resolution, with mipmaps. */
    public long textureBytes(String name, int resolution) {
        int[] size = textureDimensions.get(name);
        if (size == null) return 0;
        // Scale is capped at 1 and set by the longer side. Example: a 2048 x 1024 texture at
        // resolution 512 scales by 0.25 to 512 x 256, giving 512*256*4*4/3 + 16 = 699066 bytes.
        // That is four bytes per texel plus a third for the mip chain.
        double scale = Math.min(1.0, (double) resolution / Math.max(size[0], size[1]));
        long w = Math.max(1, Math.round(size[0] * scale)), h = Math.max(1, Math.round(size[1] * scale));
        return w * h * 4L * 4 / 3 + 16;
    }

    private static float[] vector(JsonElement value, int length) throws IOException {
        JsonArray a = value.getAsJsonArray();
        if (a.size() != length) throw new IOException("Invalid visual vector");
        float[] v = new float[length];
        for (int i = 0; i < length; i++) {
            // getAsFloat can turn a large double into infinity, so finiteness is checked after the
            // conversion.
            v[i] = a.get(i).getAsFloat();
            if (!Float.isFinite(v[i])) throw new IOException("Non-finite visual vector");
        }
        return v;
    }

    private static String texture(JsonObject p, String name, Set<String> allowed)
            throws IOException {
        // JSON null means no texture, but the key must exist, because a missing key yields a
        // NullPointerException that load turns into an IOException. Names must be 64 lowercase hex
        // digits plus .png and must be listed in the textures table.
        if (p.get(name).isJsonNull()) return null;
        String file = p.get(name).getAsString();
        if (!file.matches("[a-f0-9]{64}\\.png") || !allowed.contains(file))
            throw new IOException("Invalid texture reference");
        return file;
    }

    public static ImportedVisuals load(Path path, String geometryHash,
                                       int groupCount) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1
                    || !geometryHash.equals(root.get("geometry_sha256").getAsString()))
                throw new IOException("Visuals do not match geometry");
            // Texture names are the keys of the textures object. Each entry needs a size of width
            // and height, each from 1 to 8192.
            Set<String> textures = root.getAsJsonObject("textures").keySet();
            Map<String, int[]> dimensions = new HashMap<>();
            for (String name : textures) {
                JsonArray size = root.getAsJsonObject("textures").getAsJsonObject(name)
                        .getAsJsonArray("size");
                int w = size.get(0).getAsInt(), h = size.get(1).getAsInt();
                if (w < 1 || h < 1 || w > 8192 || h > 8192)
                    throw new IOException("Invalid texture dimensions");
                dimensions.put(name, new int[] {w,h});
            }
            Material[] materials = new Material[root.getAsJsonArray("materials").size()];
            // There must be between 1 and 4096 materials. Because ids must be distinct and inside
            // the array, n entries fill all n slots, so no material is left null.
            if (materials.length < 1 || materials.length > 4096)
                throw new IOException("Invalid material count");
            for (JsonElement e : root.getAsJsonArray("materials")) {
                JsonObject p = e.getAsJsonObject();
                int id = p.get("id").getAsInt();
                if (id < 0 || id >= materials.length || materials[id] != null)
                    throw new IOException("Invalid material identity");
                // Alpha mode text maps to 0 for opaque, 1 for mask and 2 for blend; any other
                // string fails.
                int alpha = switch (p.get("alpha_mode").getAsString()) {
                    case "opaque" -> 0; case "mask" -> 1; case "blend" -> 2;
                    default -> throw new IOException("Invalid alpha mode");
                };
                float rough = p.get("roughness").getAsFloat(), metal = p.get("metallic").getAsFloat();
                if (!Float.isFinite(rough) || !Float.isFinite(metal)
                        || rough < 0 || rough > 1 || metal < 0 || metal > 1)
                    throw new IOException("Invalid material factors");
                String packed = texture(p, "packed", textures);
                // With a packed texture, fallback metallic is 0 unless packed_average scales the
                // factors. For example, metallic 1, roughness 0.8 and average [0.25, 0.5] give
                // fallback metallic 0.25 and fallback roughness 0.4. Without a packed texture the
                // fallbacks equal the factors, though the average is still range-checked.
                float fallbackRough = rough, fallbackMetal = packed == null ? metal : 0f;
                if (p.has("packed_average") && !p.get("packed_average").isJsonNull()) {
                    float[] average = vector(p.get("packed_average"), 2);
                    for (float channel : average)
                        if (channel < 0 || channel > 1) throw new IOException("Invalid packed channel average");
                    if (packed != null) { fallbackMetal = metal * average[0]; fallbackRough = rough * average[1]; }
                }
                materials[id] = new Material(vector(p.get("base_color"),4),
                        texture(p, "albedo", textures), texture(p, "normal", textures), packed,
                        texture(p, "emissive", textures), vector(p.get("emission_color"),3),
                        rough, metal, alpha, fallbackRough, fallbackMetal);
            }
            // Slots come from the geometry's group count. Ids outside that range or repeated ids
            // fail, and the loop after the entries rejects any slot left empty.
            Group[] groups = new Group[groupCount];
            for (JsonElement e : root.getAsJsonArray("groups")) {
                JsonObject p = e.getAsJsonObject();
                int id = p.get("id").getAsInt();
                if (id < 0 || id >= groups.length || groups[id] != null)
                    throw new IOException("Invalid visual group identity");
                groups[id] = new Group(p.get("visible").getAsBoolean(),
                        p.get("cast_shadow").getAsBoolean(),
                        p.get("neon_emission").isJsonNull() ? null
                        : vector(p.get("neon_emission"),3));
            }
            for (Group g : groups) if (g == null) throw new IOException("Missing visual group");
            List<Light> lights = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("lights")) {
                JsonObject p = e.getAsJsonObject();
                float range = p.get("radius").getAsFloat(), intensity = p.get("intensity").getAsFloat();
                float cone = p.get("cone_cos").getAsFloat();
                // Radius must be in (0, 1024], intensity in [0, 1000] and cone_cos in [-1, 1).
                if (!Float.isFinite(range) || !Float.isFinite(intensity) || !Float.isFinite(cone)
                        || range <= 0 || range > 1024 || intensity < 0 || intensity > 1000
                        || cone < -1 || cone >= 1)
                    throw new IOException("Invalid light parameters");
                lights.add(new Light(p.get("id").getAsInt(), vector(p.get("position"),3),
                        vector(p.get("direction"),3), vector(p.get("color"),3), intensity, range,
                        cone, p.get("source_shadows").getAsBoolean()));
            }
            return new ImportedVisuals(materials, groups, lights, textures, dimensions);
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException | JsonParseException
                 | UnsupportedOperationException | ClassCastException | IndexOutOfBoundsException e) {
            // Gson and lookup errors, including missing keys that surface as NullPointerException,
            // are rethrown as IOException.
            throw new IOException("Invalid imported visuals", e);
        }
    }
}

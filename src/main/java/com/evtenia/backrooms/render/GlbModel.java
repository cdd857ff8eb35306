package com.evtenia.backrooms.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A binary glTF 2.0 model (.glb) read into one batch per triangle primitive. Each vertex is 16
 * floats: position 0..2, normal 3..5, uv 6..7, palette slots 8..11 and weights 12..15, the layout
 * AnimatedSupport reads. Every vertex is skinned: a primitive without a skin is bound with weight
 * 1 to the slot of the node that holds it, so node animation and skins share one palette. Palettes
 * are 16 floats per slot, column-major, each the slot's global joint transform times its inverse
 * bind matrix. Images stay encoded (PNG or JPEG bytes); decoding them belongs to the renderer.
 * Not read: Draco, morph targets, sparse accessors, cameras and external files.
 */
public final class GlbModel {
    /**
     * One primitive with its material. alphaCutoff is the MASK cutoff, or 0 for OPAQUE and BLEND.
     * albedo, normal, packed (metallic-roughness) and emission are indices into images(), or -1.
     */
    public record Batch(float[] vertices, int[] indices, float[] baseColor, float alphaCutoff, float roughnessFactor,
            float metallicFactor, float[] emissive, int albedo, int normal, int packed, int emission) {
        public int vertexCount() { return vertices.length / 16; }
    }

    private record Channel(int node, int path, float[] times, float[] values, int interpolation) {}

    private record Clip(float duration, Channel[] channels) {}

    private static final int TRANSLATION = 0, ROTATION = 1, SCALE = 2;
    private static final int LINEAR = 0, STEP = 1, CUBIC = 2;

    private final List<Batch> batches = new ArrayList<>();
    private final List<byte[]> images = new ArrayList<>();
    private final List<Clip> clips = new ArrayList<>();
    /** Nodes ordered so that each parent comes before its children. */
    private int[] order;
    private int[] parent;
    /** Rest pose: 3 translation, 4 rotation (x, y, z, w) and 3 scale floats per node. */
    private float[] rest;
    private int[] slotNode;
    private Matrix4f[] slotInverseBind;
    private float minX, minY, minZ, maxX, maxY, maxZ;

    private GlbModel() {}

    public static GlbModel parse(byte[] data) throws IOException {
        ByteBuffer file = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Header: magic "glTF", version 2, total length; then the JSON chunk and an optional BIN
        // chunk, each as length, type and payload.
        if (data.length < 20 || file.getInt(0) != 0x46546C67 || file.getInt(4) != 2 || file.getInt(8) != data.length)
            throw new IOException("Not a glTF 2.0 binary");
        int jsonLength = file.getInt(12);
        if (file.getInt(16) != 0x4E4F534A || jsonLength < 0 || 20L + jsonLength > data.length)
            throw new IOException("Missing glTF JSON chunk");
        JsonObject json = JsonParser.parseString(new String(data, 20, jsonLength, StandardCharsets.UTF_8)).getAsJsonObject();
        ByteBuffer bin = null;
        int binStart = 20 + jsonLength;
        if (binStart + 8 <= data.length && file.getInt(binStart + 4) == 0x004E4942) {
            int binLength = file.getInt(binStart);
            if (binLength < 0 || (long) binStart + 8 + binLength > data.length) throw new IOException("Truncated glTF BIN chunk");
            bin = ByteBuffer.wrap(data, binStart + 8, binLength).slice().order(ByteOrder.LITTLE_ENDIAN);
        }
        JsonArray required = array(json, "extensionsRequired");
        if (!required.isEmpty()) throw new IOException("Unsupported glTF extension: " + required.get(0).getAsString());
        GlbModel model = new GlbModel();
        model.load(new Json(json, buffers(json, bin)));
        return model;
    }

    public List<Batch> batches() { return batches; }

    /** Per-batch vertex counts, as VertexOcclusion.read takes them. */
    public int[] vertexCounts() {
        return batches.stream().mapToInt(Batch::vertexCount).toArray();
    }

    /** The encoded bytes of an image (PNG or JPEG). */
    public byte[] image(int index) { return images.get(index); }

    public int imageCount() { return images.size(); }

    /** Palette size in matrices; a palette array holds 16 floats per joint. */
    public int jointCount() { return slotNode.length; }

    public float clipDuration(int clip) { return clip >= 0 && clip < clips.size() ? clips.get(clip).duration : 0.0F; }

    /**
     * Maps the bind pose into engine space: stands it on y = 0, centres it in x and z, scales it to
     * the given height and turns it half a turn about y, since glTF assets face +Z and the engine's
     * models face -Z (RemotePlayerRenderer draws under rotateY(-yaw)). Column-major, applied after
     * the palette.
     */
    public float[] normalization(float height) {
        float extent = maxY - minY;
        if (!(extent > 0.0F) || !(height > 0.0F)) throw new IllegalStateException("Model has no height");
        float s = height / extent;
        float[] m = new float[16];
        m[0] = -s; m[5] = s; m[10] = -s; m[15] = 1.0F;
        m[12] = s * (minX + maxX) * 0.5F; m[13] = -s * minY; m[14] = s * (minZ + maxZ) * 0.5F;
        return m;
    }

    public float[] palette(int clip, float time) {
        float[] palette = new float[16 * jointCount()];
        pose(clip, time, palette);
        return palette;
    }

    /**
     * Writes the palette for a clip at a time into out. Time wraps over the clip's duration, so a
     * one-shot clip must be clamped by the caller. An index with no clip gives the bind pose.
     */
    public void pose(int clip, float time, float[] out) {
        pose(clip, time, -1, 0.0F, 0.0F, out);
    }

    /**
     * Cross-fades two clips: blend 0 is clip a alone and 1 is clip b alone, mixing translation and
     * scale linearly and rotation by slerp.
     */
    public void pose(int a, float timeA, int b, float timeB, float blend, float[] out) {
        float[] local = sample(a, timeA);
        if (blend > 0.0F) {
            float[] other = sample(b, timeB);
            Quaternionf q = new Quaternionf(), r = new Quaternionf();
            for (int node = 0; node < parent.length; node++) {
                int o = node * 10;
                for (int i : new int[]{0, 1, 2, 7, 8, 9}) local[o + i] += (other[o + i] - local[o + i]) * blend;
                q.set(local[o + 3], local[o + 4], local[o + 5], local[o + 6]);
                r.set(other[o + 3], other[o + 4], other[o + 5], other[o + 6]);
                q.slerp(r, blend);
                local[o + 3] = q.x; local[o + 4] = q.y; local[o + 5] = q.z; local[o + 6] = q.w;
            }
        }
        Matrix4f[] global = globals(local);
        Matrix4f m = new Matrix4f();
        for (int slot = 0; slot < slotNode.length; slot++) {
            m.set(global[slotNode[slot]]);
            if (slotInverseBind[slot] != null) m.mul(slotInverseBind[slot]);
            m.get(out, slot * 16);
        }
    }

    private float[] sample(int clip, float time) {
        float[] local = rest.clone();
        if (clip < 0 || clip >= clips.size()) return local;
        Clip c = clips.get(clip);
        float t = c.duration > 0.0F ? time % c.duration : 0.0F;
        if (t < 0.0F) t += c.duration;
        for (Channel channel : c.channels) {
            int size = channel.path == ROTATION ? 4 : 3;
            int offset = channel.node * 10 + (channel.path == TRANSLATION ? 0 : channel.path == ROTATION ? 3 : 7);
            interpolate(channel, size, t, local, offset);
        }
        return local;
    }

    private static void interpolate(Channel channel, int size, float t, float[] out, int offset) {
        float[] times = channel.times, v = channel.values;
        // Cubic-spline outputs hold in-tangent, value and out-tangent for each key.
        int stride = channel.interpolation == CUBIC ? size * 3 : size, at = channel.interpolation == CUBIC ? size : 0;
        int last = times.length - 1;
        if (t <= times[0] || last == 0) { System.arraycopy(v, at, out, offset, size); return; }
        if (t >= times[last]) { System.arraycopy(v, last * stride + at, out, offset, size); return; }
        int k = Arrays.binarySearch(times, t);
        if (k < 0) k = -k - 2;
        if (k >= last) k = last - 1;
        float dt = times[k + 1] - times[k], u = dt > 0.0F ? (t - times[k]) / dt : 0.0F;
        int p = k * stride, n = (k + 1) * stride;
        if (channel.interpolation == STEP) System.arraycopy(v, p, out, offset, size);
        else if (channel.interpolation == CUBIC) {
            float u2 = u * u, u3 = u2 * u;
            for (int i = 0; i < size; i++)
                out[offset + i] = (2 * u3 - 3 * u2 + 1) * v[p + size + i] + (u3 - 2 * u2 + u) * dt * v[p + 2 * size + i]
                        + (-2 * u3 + 3 * u2) * v[n + size + i] + (u3 - u2) * dt * v[n + i];
        } else if (size == 4) {
            Quaternionf q = new Quaternionf(v[p], v[p + 1], v[p + 2], v[p + 3]).slerp(new Quaternionf(v[n], v[n + 1], v[n + 2], v[n + 3]), u);
            out[offset] = q.x; out[offset + 1] = q.y; out[offset + 2] = q.z; out[offset + 3] = q.w;
            return;
        } else for (int i = 0; i < size; i++) out[offset + i] = v[p + i] + (v[n + i] - v[p + i]) * u;
        if (size == 4) {
            float length = (float) Math.sqrt(out[offset] * out[offset] + out[offset + 1] * out[offset + 1]
                    + out[offset + 2] * out[offset + 2] + out[offset + 3] * out[offset + 3]);
            if (length > 0.0F) for (int i = 0; i < 4; i++) out[offset + i] /= length;
        }
    }

    private Matrix4f[] globals(float[] local) {
        Matrix4f[] global = new Matrix4f[parent.length];
        for (int node : order) {
            int o = node * 10;
            Matrix4f m = new Matrix4f().translationRotateScale(local[o], local[o + 1], local[o + 2],
                    local[o + 3], local[o + 4], local[o + 5], local[o + 6], local[o + 7], local[o + 8], local[o + 9]);
            global[node] = parent[node] < 0 ? m : new Matrix4f(global[parent[node]]).mul(m);
        }
        return global;
    }

    private void load(Json gltf) throws IOException {
        JsonArray nodes = array(gltf.root, "nodes");
        int count = nodes.size();
        parent = new int[count];
        Arrays.fill(parent, -1);
        rest = new float[count * 10];
        for (int i = 0; i < count; i++) {
            JsonObject node = nodes.get(i).getAsJsonObject();
            for (JsonElement child : array(node, "children")) {
                int c = child.getAsInt();
                if (c < 0 || c >= count || parent[c] >= 0 || c == i) throw new IOException("Invalid glTF node tree");
                parent[c] = i;
            }
            float[] t = floats(node, "translation", 0, 0, 0), r = floats(node, "rotation", 0, 0, 0, 1), s = floats(node, "scale", 1, 1, 1);
            if (node.has("matrix")) {
                Matrix4f m = new Matrix4f().set(floats(node, "matrix", new float[16]));
                Vector3f translation = m.getTranslation(new Vector3f()), scale = m.getScale(new Vector3f());
                Quaternionf rotation = m.getNormalizedRotation(new Quaternionf());
                t = new float[]{translation.x, translation.y, translation.z};
                r = new float[]{rotation.x, rotation.y, rotation.z, rotation.w};
                s = new float[]{scale.x, scale.y, scale.z};
            }
            System.arraycopy(t, 0, rest, i * 10, 3);
            System.arraycopy(r, 0, rest, i * 10 + 3, 4);
            System.arraycopy(s, 0, rest, i * 10 + 7, 3);
        }
        order = new int[count];
        int filled = 0;
        for (int i = 0; i < count; i++) if (parent[i] < 0) filled = visit(nodes, i, filled);
        if (filled != count) throw new IOException("Invalid glTF node tree");

        // Palette slots: every skin's joints first, then one slot per node holding an unskinned mesh.
        List<Integer> slotNodes = new ArrayList<>();
        List<Matrix4f> inverseBinds = new ArrayList<>();
        JsonArray skins = array(gltf.root, "skins");
        int[] skinBase = new int[skins.size()];
        for (int s = 0; s < skins.size(); s++) {
            JsonObject skin = skins.get(s).getAsJsonObject();
            JsonArray joints = array(skin, "joints");
            float[] matrices = skin.has("inverseBindMatrices") ? gltf.floats(skin.get("inverseBindMatrices").getAsInt(), 16) : null;
            skinBase[s] = slotNodes.size();
            for (int j = 0; j < joints.size(); j++) {
                slotNodes.add(node(joints.get(j), count));
                inverseBinds.add(matrices == null ? null : new Matrix4f().set(Arrays.copyOfRange(matrices, j * 16, j * 16 + 16)));
            }
        }
        JsonArray meshes = array(gltf.root, "meshes"), materials = array(gltf.root, "materials");
        for (int i = 0; i < count; i++) {
            JsonObject node = nodes.get(i).getAsJsonObject();
            if (!node.has("mesh")) continue;
            int skin = node.has("skin") ? node.get("skin").getAsInt() : -1;
            int slot = skin >= 0 ? -1 : slotNodes.size();
            if (skin < 0) { slotNodes.add(i); inverseBinds.add(null); }
            else if (skin >= skins.size()) throw new IOException("Invalid glTF skin");
            JsonObject mesh = meshes.get(node.get("mesh").getAsInt()).getAsJsonObject();
            for (JsonElement element : array(mesh, "primitives")) {
                JsonObject primitive = element.getAsJsonObject();
                if (primitive.has("mode") && primitive.get("mode").getAsInt() != 4) throw new IOException("Unsupported glTF primitive mode");
                JsonObject material = primitive.has("material") ? materials.get(primitive.get("material").getAsInt()).getAsJsonObject() : new JsonObject();
                batches.add(batch(gltf, primitive.getAsJsonObject("attributes"), primitive, material,
                        skin >= 0 ? skinBase[skin] : slot, skin >= 0, skin >= 0 ? array(skins.get(skin).getAsJsonObject(), "joints").size() : 1));
            }
        }
        slotNode = slotNodes.stream().mapToInt(Integer::intValue).toArray();
        slotInverseBind = inverseBinds.toArray(new Matrix4f[0]);
        if (batches.isEmpty()) throw new IOException("glTF model has no triangles");

        for (JsonElement element : array(gltf.root, "images")) {
            JsonObject image = element.getAsJsonObject();
            if (image.has("bufferView")) images.add(gltf.view(image.get("bufferView").getAsInt()));
            else images.add(dataUri(image.has("uri") ? image.get("uri").getAsString() : ""));
        }
        for (JsonElement element : array(gltf.root, "animations")) clips.add(clip(gltf, element.getAsJsonObject(), count));

        // Bounds of the bind pose, as drawn with the rest palette.
        float[] palette = new float[16 * slotNode.length];
        pose(-1, 0.0F, palette);
        minX = minY = minZ = Float.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Float.NEGATIVE_INFINITY;
        for (Batch batch : batches) {
            float[] v = batch.vertices;
            for (int i = 0; i < v.length; i += 16) {
                float x = 0, y = 0, z = 0;
                for (int k = 0; k < 4; k++) {
                    float w = v[i + 12 + k];
                    if (w == 0.0F) continue;
                    int m = (int) v[i + 8 + k] * 16;
                    x += w * (palette[m] * v[i] + palette[m + 4] * v[i + 1] + palette[m + 8] * v[i + 2] + palette[m + 12]);
                    y += w * (palette[m + 1] * v[i] + palette[m + 5] * v[i + 1] + palette[m + 9] * v[i + 2] + palette[m + 13]);
                    z += w * (palette[m + 2] * v[i] + palette[m + 6] * v[i + 1] + palette[m + 10] * v[i + 2] + palette[m + 14]);
                }
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            }
        }
    }

    private int visit(JsonArray nodes, int node, int filled) {
        order[filled++] = node;
        for (JsonElement child : array(nodes.get(node).getAsJsonObject(), "children")) filled = visit(nodes, child.getAsInt(), filled);
        return filled;
    }

    private static int node(JsonElement element, int count) throws IOException {
        int node = element.getAsInt();
        if (node < 0 || node >= count) throw new IOException("Invalid glTF node index");
        return node;
    }

    private Batch batch(Json gltf, JsonObject attributes, JsonObject primitive, JsonObject material, int slotBase,
            boolean skinned, int joints) throws IOException {
        float[] position = gltf.floats(attributes.get("POSITION").getAsInt(), 3);
        int n = position.length / 3;
        float[] normal = attributes.has("NORMAL") ? gltf.floats(attributes.get("NORMAL").getAsInt(), 3) : null;
        float[] uv = attributes.has("TEXCOORD_0") ? gltf.floats(attributes.get("TEXCOORD_0").getAsInt(), 2) : null;
        float[] joint = skinned ? gltf.floats(attributes.get("JOINTS_0").getAsInt(), 4) : null;
        float[] weight = skinned ? gltf.floats(attributes.get("WEIGHTS_0").getAsInt(), 4) : null;
        int[] indices;
        if (primitive.has("indices")) {
            float[] read = gltf.floats(primitive.get("indices").getAsInt(), 1);
            indices = new int[read.length];
            for (int i = 0; i < read.length; i++) indices[i] = (int) read[i];
        } else {
            indices = new int[n];
            for (int i = 0; i < n; i++) indices[i] = i;
        }
        if (indices.length % 3 != 0) throw new IOException("glTF triangle list is not a multiple of 3");
        for (int index : indices) if (index < 0 || index >= n) throw new IOException("glTF index outside its vertices");
        if (normal == null) normal = normals(position, indices);
        float[] v = new float[n * 16];
        for (int i = 0; i < n; i++) {
            int o = i * 16;
            System.arraycopy(position, i * 3, v, o, 3);
            System.arraycopy(normal, i * 3, v, o + 3, 3);
            if (uv != null) System.arraycopy(uv, i * 2, v, o + 6, 2);
            if (!skinned) { v[o + 8] = slotBase; v[o + 12] = 1.0F; continue; }
            for (int k = 0; k < 4; k++) {
                float w = weight[i * 4 + k];
                int j = (int) joint[i * 4 + k];
                if (w != 0.0F && (j < 0 || j >= joints)) throw new IOException("glTF joint outside its skin");
                v[o + 8 + k] = w == 0.0F ? slotBase : slotBase + j;
                v[o + 12 + k] = w;
            }
        }
        JsonObject pbr = material.has("pbrMetallicRoughness") ? material.getAsJsonObject("pbrMetallicRoughness") : new JsonObject();
        float[] emissive = floats(material, "emissiveFactor", 0, 0, 0);
        JsonObject extensions = material.has("extensions") ? material.getAsJsonObject("extensions") : new JsonObject();
        if (extensions.has("KHR_materials_emissive_strength")) {
            float strength = number(extensions.getAsJsonObject("KHR_materials_emissive_strength"), "emissiveStrength", 1.0F);
            for (int i = 0; i < 3; i++) emissive[i] *= strength;
        }
        String mode = material.has("alphaMode") ? material.get("alphaMode").getAsString() : "OPAQUE";
        float cutoff = mode.equals("MASK") ? number(material, "alphaCutoff", 0.5F) : 0.0F;
        return new Batch(v, indices, floats(pbr, "baseColorFactor", 1, 1, 1, 1), cutoff,
                number(pbr, "roughnessFactor", 1.0F), number(pbr, "metallicFactor", 1.0F), emissive,
                texture(gltf, pbr, "baseColorTexture"), texture(gltf, material, "normalTexture"),
                texture(gltf, pbr, "metallicRoughnessTexture"), texture(gltf, material, "emissiveTexture"));
    }

    /** Area-weighted vertex normals for primitives that carry none. */
    private static float[] normals(float[] p, int[] indices) {
        float[] normal = new float[p.length];
        Vector3f a = new Vector3f(), b = new Vector3f(), face = new Vector3f();
        for (int i = 0; i < indices.length; i += 3) {
            int i0 = indices[i] * 3, i1 = indices[i + 1] * 3, i2 = indices[i + 2] * 3;
            a.set(p[i1] - p[i0], p[i1 + 1] - p[i0 + 1], p[i1 + 2] - p[i0 + 2]);
            b.set(p[i2] - p[i0], p[i2 + 1] - p[i0 + 1], p[i2 + 2] - p[i0 + 2]);
            a.cross(b, face);
            for (int corner : new int[]{i0, i1, i2}) { normal[corner] += face.x; normal[corner + 1] += face.y; normal[corner + 2] += face.z; }
        }
        for (int i = 0; i < normal.length; i += 3) {
            float length = (float) Math.sqrt(normal[i] * normal[i] + normal[i + 1] * normal[i + 1] + normal[i + 2] * normal[i + 2]);
            if (length > 0.0F) { normal[i] /= length; normal[i + 1] /= length; normal[i + 2] /= length; }
            else normal[i + 1] = 1.0F;
        }
        return normal;
    }

    private static int texture(Json gltf, JsonObject owner, String name) {
        if (!owner.has(name)) return -1;
        JsonObject texture = array(gltf.root, "textures").get(owner.getAsJsonObject(name).get("index").getAsInt()).getAsJsonObject();
        return texture.has("source") ? texture.get("source").getAsInt() : -1;
    }

    private Clip clip(Json gltf, JsonObject animation, int nodeCount) throws IOException {
        JsonArray samplers = array(animation, "samplers");
        List<Channel> channels = new ArrayList<>();
        float duration = 0.0F;
        for (JsonElement element : array(animation, "channels")) {
            JsonObject channel = element.getAsJsonObject(), target = channel.getAsJsonObject("target");
            String path = target.get("path").getAsString();
            // Morph-target weights and channels without a node are not drawn.
            if (!target.has("node") || path.equals("weights")) continue;
            int kind = switch (path) {
                case "translation" -> TRANSLATION;
                case "rotation" -> ROTATION;
                case "scale" -> SCALE;
                default -> throw new IOException("Unsupported glTF animation path: " + path);
            };
            JsonObject sampler = samplers.get(channel.get("sampler").getAsInt()).getAsJsonObject();
            String interpolation = sampler.has("interpolation") ? sampler.get("interpolation").getAsString() : "LINEAR";
            int mode = switch (interpolation) {
                case "LINEAR" -> LINEAR;
                case "STEP" -> STEP;
                case "CUBICSPLINE" -> CUBIC;
                default -> throw new IOException("Unsupported glTF interpolation: " + interpolation);
            };
            float[] times = gltf.floats(sampler.get("input").getAsInt(), 1);
            int size = kind == ROTATION ? 4 : 3;
            float[] values = gltf.floats(sampler.get("output").getAsInt(), size);
            if (times.length == 0 || values.length != times.length * size * (mode == CUBIC ? 3 : 1))
                throw new IOException("glTF animation sampler size mismatch");
            for (int i = 1; i < times.length; i++) if (times[i] < times[i - 1]) throw new IOException("glTF animation times decrease");
            channels.add(new Channel(node(target.get("node"), nodeCount), kind, times, values, mode));
            duration = Math.max(duration, times[times.length - 1]);
        }
        return new Clip(duration, channels.toArray(new Channel[0]));
    }

    private static List<ByteBuffer> buffers(JsonObject json, ByteBuffer bin) throws IOException {
        List<ByteBuffer> buffers = new ArrayList<>();
        JsonArray list = array(json, "buffers");
        for (int i = 0; i < list.size(); i++) {
            JsonObject buffer = list.get(i).getAsJsonObject();
            ByteBuffer data;
            // The first buffer without a uri is the BIN chunk.
            if (!buffer.has("uri")) {
                if (i != 0 || bin == null) throw new IOException("glTF buffer without data");
                data = bin;
            } else data = ByteBuffer.wrap(dataUri(buffer.get("uri").getAsString()));
            if (data.remaining() < buffer.get("byteLength").getAsLong()) throw new IOException("Truncated glTF buffer");
            buffers.add(data.order(ByteOrder.LITTLE_ENDIAN));
        }
        return buffers;
    }

    private static byte[] dataUri(String uri) throws IOException {
        int comma = uri.indexOf(',');
        if (!uri.startsWith("data:") || comma < 0 || !uri.substring(0, comma).endsWith(";base64"))
            throw new IOException("External glTF files are not supported");
        try {
            return Base64.getDecoder().decode(uri.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid glTF data uri", e);
        }
    }

    private static JsonArray array(JsonObject owner, String name) {
        return owner.has(name) ? owner.getAsJsonArray(name) : new JsonArray();
    }

    private static float number(JsonObject owner, String name, float fallback) {
        return owner.has(name) ? owner.get(name).getAsFloat() : fallback;
    }

    private static float[] floats(JsonObject owner, String name, float... fallback) {
        if (!owner.has(name)) return fallback.clone();
        JsonArray values = owner.getAsJsonArray(name);
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i).getAsFloat();
        return result;
    }

    /** The JSON document with its loaded buffers, reading accessors and buffer views. */
    private record Json(JsonObject root, List<ByteBuffer> buffers) {
        byte[] view(int index) throws IOException {
            JsonObject view = array(root, "bufferViews").get(index).getAsJsonObject();
            ByteBuffer buffer = buffers.get(view.get("buffer").getAsInt());
            int offset = view.has("byteOffset") ? view.get("byteOffset").getAsInt() : 0, length = view.get("byteLength").getAsInt();
            if (offset < 0 || length < 0 || (long) offset + length > buffer.limit()) throw new IOException("glTF buffer view outside its buffer");
            byte[] bytes = new byte[length];
            buffer.get(offset, bytes);
            return bytes;
        }

        /** Reads an accessor as floats: normalized integers map to 0..1 or -1..1, others keep their value. */
        float[] floats(int index, int components) throws IOException {
            JsonObject accessor = array(root, "accessors").get(index).getAsJsonObject();
            if (accessor.has("sparse")) throw new IOException("Sparse glTF accessors are not supported");
            int count = accessor.get("count").getAsInt();
            int type = accessor.get("componentType").getAsInt();
            int width = switch (accessor.get("type").getAsString()) {
                case "SCALAR" -> 1; case "VEC2" -> 2; case "VEC3" -> 3; case "VEC4" -> 4; case "MAT4" -> 16;
                default -> throw new IOException("Unsupported glTF accessor type");
            };
            if (width != components) throw new IOException("Unexpected glTF accessor type");
            int bytes = switch (type) {
                case 5120, 5121 -> 1; case 5122, 5123 -> 2; case 5125, 5126 -> 4;
                default -> throw new IOException("Unsupported glTF component type");
            };
            float[] out = new float[count * width];
            // An accessor without a buffer view reads as zeros.
            if (!accessor.has("bufferView")) return out;
            JsonObject view = array(root, "bufferViews").get(accessor.get("bufferView").getAsInt()).getAsJsonObject();
            ByteBuffer buffer = buffers.get(view.get("buffer").getAsInt());
            int start = (view.has("byteOffset") ? view.get("byteOffset").getAsInt() : 0)
                    + (accessor.has("byteOffset") ? accessor.get("byteOffset").getAsInt() : 0);
            int stride = view.has("byteStride") ? view.get("byteStride").getAsInt() : bytes * width;
            long end = count == 0 ? start : (long) start + (long) (count - 1) * stride + (long) bytes * width;
            if (start < 0 || end > (view.has("byteOffset") ? view.get("byteOffset").getAsLong() : 0L) + view.get("byteLength").getAsLong()
                    || end > buffer.limit()) throw new IOException("glTF accessor outside its buffer");
            boolean normalized = accessor.has("normalized") && accessor.get("normalized").getAsBoolean();
            for (int i = 0; i < count; i++) for (int c = 0; c < width; c++) {
                int at = start + i * stride + c * bytes;
                float value = switch (type) {
                    case 5120 -> normalized ? Math.max(buffer.get(at) / 127.0F, -1.0F) : buffer.get(at);
                    case 5121 -> normalized ? (buffer.get(at) & 0xFF) / 255.0F : buffer.get(at) & 0xFF;
                    case 5122 -> normalized ? Math.max(buffer.getShort(at) / 32767.0F, -1.0F) : buffer.getShort(at);
                    case 5123 -> normalized ? (buffer.getShort(at) & 0xFFFF) / 65535.0F : buffer.getShort(at) & 0xFFFF;
                    case 5125 -> buffer.getInt(at) & 0xFFFFFFFFL;
                    default -> buffer.getFloat(at);
                };
                out[i * width + c] = value;
            }
            return out;
        }
    }
}

/*
 * Streams an imported map onto the GPU and draws it with OpenGL under per-quality memory budgets.
 * Each frame, render queries the map groups around a residency eye and keeps a working set of
 * meshes, filled a few per frame from a background geometry streamer. It sizes and uploads the
 * textures those groups need from a background loader, picks a limited set of lights and refreshes
 * their cube depth layers a couple at a time. It then draws opaque groups, added boxes,
 * caller-supplied dynamic geometry and back-to-front transparent groups. A shared revision counter
 * ties stored depth layers to the meshes and alpha-tested textures they were drawn with, and the
 * material helpers at the end prepare the same main program for callers drawing their own models.
 */
package com.evtenia.backrooms.render;

import com.evtenia.backrooms.client.EngineConfig;
import com.evtenia.backrooms.engine.World;
import com.evtenia.backrooms.engine.imported.ImportedMap;
import com.evtenia.backrooms.engine.imported.ImportedMapAdditions;
import com.evtenia.backrooms.engine.imported.ImportedVisuals;
import com.evtenia.backrooms.engine.imported.IndexedMapGeometry;
import com.evtenia.backrooms.engine.imported.MapGeometryStreamer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/**
 * Owns every GL object it creates, so its methods belong on the thread that holds the GL context;
 * close frees them all.
 */
final class ImportedSceneRenderer implements AutoCloseable {
    private final ImportedMap map;
    private final MapGeometryStreamer streamer;
    private final ImportedTextureLoader textures;
    /**
     * Access-ordered, so each get by drawGroup or the shadow pass moves a group to the tail;
     * eviction in render goes by working-set membership, not by this order.
     */
    private final LinkedHashMap<Integer, GpuMesh> meshes = new LinkedHashMap<>(128, .75f, true);
    /**
     * Built once in the constructor for every added box, whether or not the box is near the eye,
     * and kept until close.
     */
    private final Map<Integer, GpuMesh> additionMeshes = new HashMap<>();
    /**
     * bytes is the estimate computed in pumpTextures, not a size reported by the driver.
     */
    private record GpuTexture(int id, long bytes) {}
    private final List<ImportedVisuals.Light> allLights = new ArrayList<>();
    private final Map<Integer, ImportedVisuals.Light> lightById = new HashMap<>();
    /**
     * Keeps light slots and gains between frames; its entries and the lights list built in render
     * share one index order, which shadows, actorShadows and the uniform loop all rely on.
     */
    private final ImportedLightPolicy.Selection lightSelection = new ImportedLightPolicy.Selection();
    private List<ImportedLightPolicy.Selection.Entry> selectedLights = List.of();
    /**
     * lightingFrame is bumped by each residencyEye call and selectedLightingFrame records the
     * frame the lights were last chosen for; lastLightUpdate holds the nanoTime of that choice for
     * the dt passed to the selection.
     */
    private long lightingFrame; private long selectedLightingFrame = -1, lastLightUpdate;
    private List<ImportedMapAdditions.Box> workingAdditions = List.of();
    /**
     * Access-ordered so the first entry is the least recently fetched texture, which pumpTextures
     * evicts first when a new upload would exceed the budget.
     */
    private final LinkedHashMap<ImportedTextureLoader.Key, GpuTexture> images = new LinkedHashMap<>(64, .75f, true);
    /**
     * Caches locations per program and name; a name the program lacks caches -1, and GL ignores
     * uniform calls at location -1.
     */
    private final Map<Integer, Map<String, Integer>> uniforms = new HashMap<>();
    /**
     * Sized to the map's group count so a spatial query can never return more entries than fit;
     * render and shadows both overwrite it.
     */
    private final int[] query;
    /**
     * Face order +X, -X, +Y, -Y, +Z, -Z; a face's index is its layer offset inside a light's
     * six-layer block.
     */
    private static final float[][] CUBE_FACES = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
    /**
     * One entry per shadow slot, matching the 24 six-layer blocks of the atlas: the light id whose
     * depth is stored and the revision it was drawn at, -1 meaning empty.
     */
    private final int[] shadowIds = new int[24]; private final long[] shadowRevision = new long[24];
    /**
     * quality starts at -1 so the first render always treats the configured quality as a change
     * and resets the texture state.
     */
    private int shader, depth, white, atlas, shadowFbo, shadowSize, quality = -1;
    /**
     * The infinite center fails the movement test in actorShadows, so the first actor depth pass
     * is never skipped.
     */
    private int actorAtlas, actorLightId = -1; private long actorShadowAt; private final Vector3f actorShadowCenter = new Vector3f(Float.POSITIVE_INFINITY);
    private static final int ACTOR_SHADOW_SIZE = 128;
    private int textureResolution;
    private int shadowCursor;
    /**
     * NaN means no reflection plane, which render turns into water clipping off.
     */
    private float reflectionPlane = Float.NaN;
    void reflectionPlane(float height) { this.reflectionPlane = height; }
    private final Vector3f residencyEye = new Vector3f(), realForward = new Vector3f(0, 0, -1); private boolean hasResidencyEye;
    /**
     * Setting a residency eye decouples streaming, light choice and the flashlight from the camera
     * eye passed to render, and bumping lightingFrame asks render to choose lights again.
     */
    void residencyEye(Vector3f eye, Vector3f forward) { residencyEye.set(eye); realForward.set(forward); hasResidencyEye = true; lightingFrame++; }
    /**
     * meshBytes and imageBytes track resident GPU memory against the budgets; revision rises on
     * every mesh or shadow-relevant texture change and marks stored shadow layers stale.
     */
    private long meshBytes, imageBytes, revision;
    private boolean closed;
    /**
     * Per-frame statistics, reset at the top of each render and counted by every draw, including
     * the shadow passes.
     */
    int draws, triangles, visible, missingGroups, missingTextures;
    /**
     * Albedo files of materials with alpha mode 1; these are sampled by the depth pass, so their
     * arrival or loss must invalidate shadow layers.
     */
    private final Set<String> shadowAlphaTextures = new HashSet<>();

    /**
     * Everything created inside the try is released through close if a shader fails to build or an
     * upload throws, and the exception is rethrown.
     */
    ImportedSceneRenderer(ImportedMap map) throws IOException {
        this.map = map;
        this.query = new int[map.geometry.groupCount()];
        // Streams group geometry from the map's geometry store; the second argument is passed as
        // 12 MiB.
        this.streamer = new MapGeometryStreamer(map.geometry, 12L * 1024 * 1024);
        this.textures = new ImportedTextureLoader(map.directory.resolve("textures"), map.visuals.textures);
        // Marks every shadow slot empty and never drawn, so the first shadow pass treats all
        // lights as new.
        for (int i = 0; i < shadowIds.length; i++) { shadowIds[i] = -1; shadowRevision[i] = -1; }
        try {
            shader = program("imported"); depth = program("imported_depth");
            // A 1x1 texture with all four bytes 255 as unsigned: opaque white, used when a
            // material has no albedo and for opaque depth draws.
            white = uploadTexture(new ImportedTextureLoader.Pixels(1,1,new byte[]{-1,-1,-1,-1}));
            for (ImportedVisuals.Light light : map.visuals.lights) {
                float[] point = light.position();
                // Source lights that the map additions suppress are left out.
                if (!map.additions.suppressSourceLight(point[0], point[1], point[2])) allLights.add(light);
            }
            // Lights added by the map additions get ids counting up from 1,000,000 and a fixed
            // downward direction with cone -1, which actorLightScore treats as having no cone.
            int id = 1_000_000;
            for (World.PointLight light : map.additions.lights) allLights.add(new ImportedVisuals.Light(id++, new float[]{(float) light.x(), (float) light.y(), (float) light.z()}, new float[]{0, -1, 0}, new float[]{light.r(), light.g(), light.b()}, light.intensity(), light.radius(), -1f, true));
            for (ImportedVisuals.Light light : allLights) lightById.put(light.id(), light);
            // Only albedos of alpha mode 1 are collected, because only those change depth output
            // through the cutoff.
            for (ImportedVisuals.Material material : map.visuals.materials) if (material.alphaMode() == 1 && material.albedo() != null) shadowAlphaTextures.add(material.albedo());
            for (ImportedMapAdditions.Box box : map.additions.boxes) {
                // Added boxes carry unindexed vertices of eight floats each, so a trivial 0..n-1
                // index list makes them drawable by the shared GpuMesh path.
                int[] indices = new int[box.vertices().length / 8]; for (int i = 0; i < indices.length; i++) indices[i] = i;
                additionMeshes.put(box.id(), new GpuMesh(new IndexedMapGeometry.MeshData(FloatBuffer.wrap(box.vertices()), IntBuffer.wrap(indices))));
            }
        } catch (IOException | RuntimeException exception) { close(); throw exception; }
    }

    /**
     * Looks up the location once per program and name pair and reuses it afterwards; the program
     * must already be in use for the setters below to affect it.
     */
    private int uniform(int program, String name) { return uniforms.computeIfAbsent(program, ignored -> new HashMap<>()).computeIfAbsent(name, key -> GL33C.glGetUniformLocation(program, key)); }
    private void integer(int program, String name, int value) { GL33C.glUniform1i(uniform(program, name), value); }
    private void scalar(int program, String name, float value) { GL33C.glUniform1f(uniform(program, name), value); }
    private void vector(int program, String name, Vector3f value) { GL33C.glUniform3f(uniform(program, name), value.x, value.y, value.z); }
    /**
     * JOML writes the matrix column-major into a fresh array, matching transpose false.
     */
    private void matrix(int program, String name, Matrix4f value) { GL33C.glUniformMatrix4fv(uniform(program, name), false, value.get(new float[16])); }

    /**
     * Builds a program from name.vert and name.frag. On compile or link failure the program is
     * deleted and the IOException carries the log; the shader objects are always deleted in
     * finally, which is allowed after attaching since the linked program keeps its code.
     */
    static int program(String name) throws IOException {
        int program = GL33C.glCreateProgram(), vertex = 0, fragment = 0;
        try {
            vertex = shader(name + ".vert", GL33C.GL_VERTEX_SHADER);
            fragment = shader(name + ".frag", GL33C.GL_FRAGMENT_SHADER);
            GL33C.glAttachShader(program, vertex); GL33C.glAttachShader(program, fragment); GL33C.glLinkProgram(program);
            if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0) throw new IOException(name + ": " + GL33C.glGetProgramInfoLog(program));
            return program;
        } catch (IOException | RuntimeException exception) { GL33C.glDeleteProgram(program); throw exception; }
        finally { if (vertex != 0) GL33C.glDeleteShader(vertex); if (fragment != 0) GL33C.glDeleteShader(fragment); }
    }

    /**
     * Compiles one stage from the mod's shader resources, read as UTF-8.
     */
    private static int shader(String name, int type) throws IOException {
        String source;
        try (InputStream input = Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("backrooms", "shaders/" + name))) { source = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
        int shader = GL33C.glCreateShader(type); GL33C.glShaderSource(shader, source); GL33C.glCompileShader(shader);
        if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == 0) {
            String log = GL33C.glGetShaderInfoLog(shader); GL33C.glDeleteShader(shader);
            // The renderer string is included so a compile log can be matched to the driver that
            // produced it.
            throw new IOException(name + " on " + GL33C.glGetString(GL33C.GL_RENDERER) + ": " + log);
        }
        return shader;
    }

    /**
     * Squared distance from a point to an axis-aligned box laid out min x, y, z then max x, y, z;
     * each axis contributes zero when the point lies within that range. Example: x range 0..10 and
     * eye x 13 give dx = max(-13, max(0, 3)) = 3.
     */
    private static double distanceSquared(double[] bounds, Vector3f eye) {
        double dx = Math.max(bounds[0] - eye.x, Math.max(0, eye.x - bounds[3]));
        double dy = Math.max(bounds[1] - eye.y, Math.max(0, eye.y - bounds[4]));
        double dz = Math.max(bounds[2] - eye.z, Math.max(0, eye.z - bounds[5]));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Frustum test on the group's stored bounds, narrowed to float for JOML.
     */
    private boolean visible(int group, FrustumIntersection frustum) {
        double[] bounds = map.geometry.group(group).bounds();
        return frustum.testAab((float) bounds[0], (float) bounds[1], (float) bounds[2], (float) bounds[3], (float) bounds[4], (float) bounds[5]);
    }

    /**
     * Quality 0 or 1 gives 512, 2 or 3 gives 1024, anything higher 2048.
     */
    private static int resolution(int quality) { return quality < 2 ? 512 : quality < 4 ? 1024 : 2048; }

    /**
     * Quality must be 0 to 4; the arrays have five entries and any other value throws. Quality 2,
     * for instance, allows 40 MiB of meshes and 48 MiB of textures.
     */
    private static long meshBudget(int quality) { return new long[]{16, 24, 40, 64, 96}[quality] * 1024 * 1024; }
    private static long imageBudget(int quality) { return new long[]{16, 24, 48, 96, 160}[quality] * 1024 * 1024; }

    /**
     * Gathers the materials of the working groups and nearby added boxes, picks one shared texture
     * resolution whose albedos fit the image budget, then lists albedo, emission and detail keys
     * in priority order and admits them until the budget is used. It also stores the pick in
     * textureResolution, which pumpTextures and image read, so it must run before them each frame.
     */
    private Set<ImportedTextureLoader.Key> neededTextures(List<Integer> groups, int quality) {
        Set<String> albedos = new LinkedHashSet<>();
        Set<Integer> materials = new LinkedHashSet<>();
        for (int group : groups) materials.add(map.geometry.group(group).material());
        for (ImportedMapAdditions.Box box : workingAdditions) materials.add(box.material());
        for (int material : materials) {
            ImportedVisuals.Material value = map.visuals.materials[material];
            if (value.albedo() != null) albedos.add(value.albedo());
        }
        // After a reset textureResolution is 0 and the search starts at the quality's maximum;
        // otherwise it starts from last frame's pick, capped at the maximum.
        int maximum = resolution(quality), selected = textureResolution == 0 ? maximum : Math.min(maximum, textureResolution);
        while (selected > 64 && textureBytes(albedos, selected) > imageBudget(quality)) selected = Math.max(64, selected / 2);
        if (textureResolution != 0) {
            // Restore fidelity only when the whole target stays well below the budget, avoiding resolution flapping.
            while (selected < maximum && textureBytes(albedos, Math.min(maximum, selected * 2)) <= imageBudget(quality) * .55) selected = Math.min(maximum, selected * 2);
        }
        textureResolution = selected;
        Set<ImportedTextureLoader.Key> needed = new LinkedHashSet<>();
        for (String albedo : albedos) needed.add(new ImportedTextureLoader.Key(albedo, selected));
        // Emission maps are queued before normal and packed maps, so the latter are shed first.
        Set<ImportedTextureLoader.Key> emissionRequests = new LinkedHashSet<>(), detailRequests = new LinkedHashSet<>();
        for (int material : materials) {
            ImportedVisuals.Material value = map.visuals.materials[material];
            if (value.emissive() != null) emissionRequests.add(new ImportedTextureLoader.Key(value.emissive(), selected));
        }
        // Normal and packed maps are requested only above quality 0, matching material, which
        // ignores them at quality 0.
        if (quality > 0) for (int material : materials) { ImportedVisuals.Material value = map.visuals.materials[material];
            if (value.normal() != null) detailRequests.add(new ImportedTextureLoader.Key(value.normal(), selected));
            if (value.packed() != null) detailRequests.add(new ImportedTextureLoader.Key(value.packed(), selected));
        }
        appendStableTextureRequests(needed, emissionRequests);
        appendStableTextureRequests(needed, detailRequests);
        // Admission is greedy in set order and skips rather than stops: a key that does not fit is
        // left out, but a smaller one later in the order can still be admitted.
        Set<ImportedTextureLoader.Key> resident = new LinkedHashSet<>(); long bytes = 0;
        for (ImportedTextureLoader.Key key : needed) {
            long cost = map.visuals.textureBytes(key.file(), key.resolution());
            if (bytes + cost <= imageBudget(quality)) { resident.add(key); bytes += cost; }
        }
        return resident;
    }

    /**
     * Appends the requested keys in three tiers, resident keys first, then keys the loader has
     * pending, then the rest; the set keeps the first insertion, so the later addAll cannot move a
     * key already placed.
     */
    private void appendStableTextureRequests(Set<ImportedTextureLoader.Key> needed,
                                             Set<ImportedTextureLoader.Key> requested) {
        for (ImportedTextureLoader.Key key : requested) {
            if (images.containsKey(key)) needed.add(key);
        }
        // Already uploaded or in-flight maps come first, so optional texture availability does not flicker
        // while decoding catches up.
        Set<ImportedTextureLoader.Key> pending = textures.pending();
        for (ImportedTextureLoader.Key key : requested) {
            if (pending.contains(key)) needed.add(key);
        }
        needed.addAll(requested);
    }

    /**
     * Only alpha-tested albedos affect depth output, so only their changes bump the revision and
     * force shadow layers to be redrawn.
     */
    private void textureChanged(ImportedTextureLoader.Key key) {
        if (shadowAlphaTextures.contains(key.file())) revision++;
    }

    /**
     * Sums the map's own per-file size estimate at one resolution, without a mip or alignment
     * allowance.
     */
    private long textureBytes(Set<String> files, int resolution) {
        long bytes = 0; for (String file : files) bytes += map.visuals.textureBytes(file, resolution);
        return bytes;
    }

    /**
     * Frees textures that are no longer needed, uploads decoded images from the loader within the
     * budget and a per-frame cap, then re-requests whatever is still absent.
     */
    private void pumpTextures(Set<ImportedTextureLoader.Key> needed, int quality) throws IOException {
        // Tells the loader which keys still matter before polling, so it can drop work for the
        // rest.
        textures.retain(needed);
        long uploaded = 0;
        // During a resolution transition, other variants of needed files stay resident as fallback
        // until the target resolution is uploaded.
        Set<String> neededFiles = new HashSet<>(); for (ImportedTextureLoader.Key key : needed) neededFiles.add(key.file());
        for (var iterator = images.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            // A file is in transition when it is still needed but no copy at the current target
            // resolution is resident; its other resolutions are kept then.
            boolean transitioning = neededFiles.contains(entry.getKey().file()) && !images.containsKey(new ImportedTextureLoader.Key(entry.getKey().file(), textureResolution));
            // Each texture freed here may be an alpha-tested albedo, so textureChanged runs for it
            // as well.
            if (!needed.contains(entry.getKey()) && !transitioning) { imageBytes -= entry.getValue().bytes(); GL33C.glDeleteTextures(entry.getValue().id()); iterator.remove(); textureChanged(entry.getKey()); }
        }
        // Iterates the loader's pending keys; a null poll means the decode has not finished and
        // the key is revisited next frame.
        for (ImportedTextureLoader.Key key : textures.pending()) {
            ImportedTextureLoader.Pixels pixels = textures.poll(key); if (pixels == null) continue;
            // RGBA8 is four bytes per pixel and a full mip chain adds about a third. Example:
            // 512x512 gives 262,144 * 16 / 3 + 16 = 1,398,117 bytes.
            long bytes = ((long) pixels.width()) * pixels.height() * 4 * 4 / 3 + 16;
            // Evicts from the least recently used end, whether or not the evicted texture is
            // needed, until the new image fits or nothing is left.
            while (imageBytes + bytes > imageBudget(quality) && !images.isEmpty()) {
                var iterator = images.entrySet().iterator(); var entry = iterator.next();
                iterator.remove(); imageBytes -= entry.getValue().bytes(); GL33C.glDeleteTextures(entry.getValue().id());
                textureChanged(entry.getKey());
            }
            // An image bigger than the whole budget is dropped without upload; replacing an
            // existing entry for the same key frees the old GL texture and its byte count.
            if (bytes <= imageBudget(quality)) {
                int id = uploadTexture(pixels); GpuTexture old = images.put(key, new GpuTexture(id, bytes));
                if (old != null) { imageBytes -= old.bytes(); GL33C.glDeleteTextures(old.id()); }
                imageBytes += bytes; textureChanged(key);
            }
            // Bytes count toward the cap even when the image was dropped. Example: three 512x512
            // images total 4,194,351 bytes, just over 4 MiB, so the loop stops after the third.
            uploaded += bytes;
            // Cap texture upload work per frame.
            if (uploaded >= 4L * 1024 * 1024) break;
        }
        // missingTextures counts needed keys still absent after this frame's uploads.
        missingTextures = 0;
        for (ImportedTextureLoader.Key key : needed) {
            if (images.containsKey(key)) continue;
            missingTextures++;
            textures.request(key);
        }
    }
    /**
     * Returns white for no file, the texture at the current target resolution if resident, else
     * any resident resolution of the same file, else 0. The get on the target refreshes its place
     * in the LRU order; quality is not used.
     */
    private int image(String file, int quality) {
        if (file == null) return white;
        GpuTexture target = images.get(new ImportedTextureLoader.Key(file, textureResolution));
        if (target != null) return target.id();
        // Fall back to another resident resolution of the same file while the target is decoding.
        for (var entry : images.entrySet()) if (entry.getKey().file().equals(file)) return entry.getValue().id();
        // Zero means nothing resident; material treats a zero albedo as a reason to skip the draw,
        // and zero for the other maps leaves their units unbound.
        return 0;
    }

    /**
     * Binds a material's textures and sets its uniforms on the depth or main program, which must
     * already be in use. Returns false when the albedo is not resident, and every caller then
     * skips the draw, so geometry never appears without its base texture.
     */
    private boolean material(ImportedVisuals.Material material, float[] neon, int quality, boolean depthPass) {
        int albedo = image(material.albedo(), quality);
        if (albedo == 0) return false;
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, albedo);
        // The depth pass needs only the albedo alpha: alpha mode 0 disables the cutoff, other
        // modes cut at 0.2.
        if (depthPass) {
            scalar(depth, "uAlpha", material.color()[3]);
            scalar(depth, "uCutoff", material.alphaMode() == 0 ? 0f : .2f);
            return true;
        }
        integer(shader, "uModelAOEnabled", 0);
        GL33C.glUniform4fv(uniform(shader, "uTint"), material.color());
        // The colour pass cuts at 0.01 instead, so only nearly clear texels are discarded.
        scalar(shader, "uCutoff", material.alphaMode() == 0 ? 0f : .01f);
        // At quality 0 normal and packed maps are treated as absent even if resident.
        int normal = quality == 0 ? 0 : image(material.normal(), quality);
        int packed = quality == 0 ? 0 : image(material.packed(), quality);
        int emission = image(material.emissive(), quality);
        boolean hasPacked = material.packed() != null && packed != 0;
        // Roughness and metallic switch to the fallback values whenever the packed map is missing,
        // either undeclared or not yet resident.
        scalar(shader, "uRoughness", hasPacked ? material.roughness() : material.fallbackRoughness());
        scalar(shader, "uMetallic", hasPacked ? material.metallic() : material.fallbackMetallic());
        integer(shader, "uHasNormal", material.normal() != null && normal != 0 ? 1 : 0);
        integer(shader, "uHasPacked", material.packed() != null && packed != 0 ? 1 : 0);
        // A neon colour passed in by the caller replaces the emission map entirely, so the map is
        // flagged off when neon is given.
        integer(shader, "uHasEmission", neon == null && material.emissive() != null && emission != 0 ? 1 : 0);
        // Priority: neon colour, then zero when an emission map is declared but not resident,
        // otherwise the material's own emission colour.
        float[] emissionColor = neon != null ? neon
                : material.emissive() != null && emission == 0 ? new float[3] : material.emission();
        GL33C.glUniform3fv(uniform(shader, "uEmissionColor"), emissionColor);
        // Units 1 to 3 are rebound on every call, with 0 unbinding them, so a previous material's
        // maps cannot leak into this draw.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE1); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, normal);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE2); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, packed);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE3); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, emission);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        return true;
    }

    /**
     * Recreates the shadow atlas when the quality changes its face size: quality 0 gives 64, 1 or
     * 2 gives 128, higher 256. On the first call the ids are 0, which GL silently ignores on
     * delete.
     */
    private void resizeShadows(int quality) {
        int size = quality == 0 ? 64 : quality < 3 ? 128 : 256;
        if (size == shadowSize) return;
        GL33C.glDeleteTextures(atlas); GL33C.glDeleteFramebuffers(shadowFbo); shadowSize = size;
        atlas = GL33C.glGenTextures(); GL33C.glActiveTexture(GL33C.GL_TEXTURE4);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, atlas);
        // 144 layers, six faces for each of the 24 shadow slots; depth-only storage is allocated
        // with no initial data.
        GL33C.glTexImage3D(GL33C.GL_TEXTURE_2D_ARRAY, 0, GL14C.GL_DEPTH_COMPONENT24, size, size, 144, 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, (ByteBuffer) null);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        shadowFbo = GL33C.glGenFramebuffers();
        // The new atlas holds nothing, so every slot is marked empty and never drawn, and the
        // selection is told its depth state is gone.
        Arrays.fill(shadowIds, -1); Arrays.fill(shadowRevision, -1);
        lightSelection.invalidateDepth();
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
    }

    /**
     * Distance score from ImportedLightPolicy for the light's position and radius, compared
     * against the view distance when gathering candidates.
     */
    private static double lightScore(ImportedVisuals.Light light, Vector3f eye) {
        float[] lightPosition = light.position();
        return ImportedLightPolicy.distanceScore(lightPosition[0], lightPosition[1], lightPosition[2], light.radius(),
                eye.x, eye.y, eye.z);
    }

    /**
     * Full priority from ImportedLightPolicy, which also weighs the view direction and quality.
     */
    private static double lightPriority(ImportedVisuals.Light light, Vector3f eye, Vector3f forward,
                                        int quality) {
        float[] position = light.position();
        return ImportedLightPolicy.score(position[0], position[1], position[2], light.radius(), eye.x, eye.y,
                eye.z, forward.x, forward.y, forward.z, quality);
    }

    /**
     * Renders cube depth for at most two selected lights per call into their slot's six atlas
     * layers, restoring the caller's framebuffers, viewport and active unit in finally even if a
     * target is incomplete. It runs after render has copied the query results, because it
     * overwrites the shared query array.
     */
    private void shadows(List<ImportedVisuals.Light> selected, EngineConfig config) {
        // Saved separately because the shadow target is bound to both draw and read points and the
        // caller may use two different framebuffers.
        int framebuffer = GL33C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int read = GL33C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4]; GL33C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        GL33C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, shadowFbo); GL33C.glDrawBuffer(GL11C.GL_NONE); GL33C.glReadBuffer(GL11C.GL_NONE);
        GL33C.glUseProgram(depth); integer(depth, "uAnimated", 0); integer(depth, "uSkinned", 0); integer(depth, "uAlbedo", 0); GL33C.glDepthMask(true); GL33C.glDisable(GL11C.GL_BLEND);
        int refreshed = 0;
        // The start rotates: after the loops shadowCursor advances by two modulo the light count.
        // Example: with five lights a cursor of 4 becomes 1.
        try { for (int pass = 0; pass < 2; pass++) for (int offset = 0; offset < selected.size(); offset++) {
            // The entry at the same index in selectedLights belongs to this light, since the list
            // was mapped from it in order.
            int lightIndex = (shadowCursor + offset) % selected.size();
            ImportedVisuals.Light light = selected.get(lightIndex);
            if (!light.shadows() || !config.shadows) continue;
            int slot = selectedLights.get(lightIndex).slot();
            // The first pass renders lights new to their slot, the second refreshes stale ones.
            boolean assigned = shadowIds[slot] == light.id();
            if ((pass == 0) == assigned) continue;
            // A new light is always stale; an assigned one is stale once its stored revision
            // differs from the current one.
            boolean stale = !assigned || shadowRevision[slot] != revision;
            // The refresh limit spans both passes, so new lights take the two slots before stale
            // ones are refreshed.
            if (!stale || refreshed >= 2) continue;
            float[] position = light.position();
            Vector3f eye = new Vector3f(position);
            // Only groups whose bounds touch the cube of half-size radius around the light can
            // reach its depth faces.
            int count = map.geometry.query(position[0] - light.radius(), position[1] - light.radius(),
                    position[2] - light.radius(), position[0] + light.radius(), position[1] + light.radius(),
                    position[2] + light.radius(), query);
            for (int face = 0; face < 6; face++) {
                Vector3f direction = new Vector3f(CUBE_FACES[face]);
                // A face looking almost straight up or down would be parallel to a y up vector, so
                // z is used as up for those.
                Vector3f up = Math.abs(direction.y) > .95 ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
                // A 90 degree square frustum per face covers the full cube; the far plane at the
                // radius matches the light's reach.
                Matrix4f lightViewProjection = new Matrix4f().perspective((float) Math.PI / 2, 1,
                        .05f, light.radius()).lookAt(eye, new Vector3f(eye).add(direction), up);
                matrix(depth, "uVP", lightViewProjection);
                FrustumIntersection frustum = new FrustumIntersection(lightViewProjection);
                GL33C.glFramebufferTextureLayer(GL30C.GL_DRAW_FRAMEBUFFER,
                        GL30C.GL_DEPTH_ATTACHMENT, atlas, 0, slot * 6 + face);
                if (GL33C.glCheckFramebufferStatus(GL30C.GL_DRAW_FRAMEBUFFER) != GL30C.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Imported light depth target incomplete");
                }
                // Each face's layer is cleared before drawing, so a partial set of groups is never
                // mixed with old depth.
                GL33C.glViewport(0, 0, shadowSize, shadowSize); GL33C.glClear(GL11C.GL_DEPTH_BUFFER_BIT);
                for (int index = 0; index < count; index++) {
                    int group = query[index]; ImportedVisuals.Group role = map.visuals.groups[group];
                    // Groups are culled by visibility, shadow role and this face's frustum before
                    // any state is touched.
                    if (!role.visible() || !role.castsShadow() || !visible(group, frustum)) continue;
                ImportedVisuals.Material material = map.visuals.materials[map.geometry.group(group).material()];
                // Alpha mode 2 groups cast no shadow here, and groups whose mesh is not resident
                // are skipped rather than waited for.
                if (material.alphaMode() == 2) continue;
                GpuMesh mesh = meshes.get(group); if (mesh == null) continue;
                // Opaque groups use the white texture with no cutoff; other modes go through
                // material, which skips them when their albedo is not resident.
                if (material.alphaMode() == 0) {
                    GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, white);
                    scalar(depth, "uAlpha", 1); scalar(depth, "uCutoff", 0);
                } else if (!material(material, null, config.quality, true)) continue;
                mesh.draw(); draws++; triangles += mesh.count / 3;
                }
                // Resets to opaque state because a cutout group may have left its albedo and
                // cutoff bound.
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, white);
                scalar(depth, "uAlpha", 1); scalar(depth, "uCutoff", 0);
                for (ImportedMapAdditions.Box box : map.additions.boxes) {
                    // Boxes are tested by nearest-point distance against the radius and by the
                    // face frustum.
                    if (distanceSquared(box.bounds(), eye) >= light.radius() * light.radius() || !visibleBox(box, frustum)) continue;
                    GpuMesh mesh = additionMeshes.get(box.id()); mesh.draw(); draws++; triangles += mesh.count / 3;
                }
            }
            // Records which light and revision the slot now holds so later frames can tell it is
            // current.
            shadowIds[slot] = light.id(); shadowRevision[slot] = revision; refreshed++;
        } if (!selected.isEmpty()) shadowCursor = (shadowCursor + 2) % selected.size(); }
        finally {
            GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer); GL33C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
            GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]); GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        }
    }
    /**
     * Scores a shadowing light for the actor: Rec. 709 luminance times intensity, a squared linear
     * falloff and a smoothed cone factor. Example: distance 2 within radius 8 gives a falloff of
     * 0.75 squared, 0.5625.
     */
    private static double actorLightScore(ImportedVisuals.Light light, Vector3f center) {
        if (!light.shadows()) return 0;
        float[] position = light.position(), direction = light.direction(), color = light.color();
        double dx = center.x - position[0], dy = center.y - position[1], dz = center.z - position[2];
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance >= light.radius()) return 0;
        double cone = 1;
        // Cones at or below -0.99 count as omnidirectional and keep the factor 1.
        if (light.cone() > -.99f) {
            double dot = (dx * direction[0] + dy * direction[1] + dz * direction[2]) / Math.max(distance, .001);
            double edge = Math.min(.9999, light.cone() + .075);
            // Maps the cosine between the light direction and the actor from the cone edge up to
            // 0.075 beyond it onto 0 to 1, clamped; the edge stays below 0.9999 and the divisor
            // above zero.
            cone = Math.max(0, Math.min(1, (dot - light.cone()) / Math.max(1e-5, edge - light.cone())));
            // Smoothstep, 3c² − 2c³, which softens the transition at both ends.
            cone = cone * cone * (3 - 2 * cone);
        }
        double linear = 1 - distance / light.radius();
        return (color[0] * .2126 + color[1] * .7152 + color[2] * .0722) * light.intensity() * linear * linear * cone;
    }
    /**
     * Chooses the light most affecting the actor and renders its six cube faces into a separate
     * 128-pixel array using the caller's depth draw callback. Returns the chosen light's index in
     * lights, or -1 when shadows are off, quality is below 2, an argument is null or no light
     * scores above zero. It binds shadowFbo, so resizeShadows must have created it first.
     */
    private int actorShadows(List<ImportedVisuals.Light> lights, EngineConfig config, Vector3f center, IntConsumer draw) {
        if (!config.shadows || config.quality < 2 || center == null || draw == null) return -1;
        int best = -1, current = -1; double bestScore = 0, currentScore = 0;
        for (int index = 0; index < lights.size(); index++) {
            // The score is weighted by the selection gain at the same index.
            double score = actorLightScore(lights.get(index), center) * selectedLights.get(index).gain();
            if (score > bestScore) { bestScore = score; best = index; }
            if (lights.get(index).id() == actorLightId) { current = index; currentScore = score; }
        }
        if (best < 0) return -1;
        // Keep the previous light unless another one is clearly stronger.
        if (current >= 0 && currentScore >= bestScore * .8) best = current;
        ImportedVisuals.Light light = lights.get(best); long now = System.nanoTime();
        // Skips redrawing when the same light was rendered under 33,333,333 ns ago, about a
        // thirtieth of a second, and the center moved less than 0.1 units.
        if (actorAtlas != 0 && actorLightId == light.id() && now - actorShadowAt < 33_333_333L
                && actorShadowCenter.distanceSquared(center) < .01f) return best;
        // Allocated lazily on first use with six layers, one per cube face.
        if (actorAtlas == 0) {
            actorAtlas = GL33C.glGenTextures(); GL33C.glActiveTexture(GL33C.GL_TEXTURE5); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, actorAtlas);
            GL33C.glTexImage3D(GL33C.GL_TEXTURE_2D_ARRAY, 0, GL14C.GL_DEPTH_COMPONENT24, ACTOR_SHADOW_SIZE, ACTOR_SHADOW_SIZE, 6, 0, GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, (ByteBuffer) null);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        }
        int fbo = GL33C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING), read = GL33C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4]; GL33C.glGetIntegerv(GL11C.GL_VIEWPORT, viewport);
        try {
            GL33C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, shadowFbo); GL33C.glDrawBuffer(GL11C.GL_NONE); GL33C.glReadBuffer(GL11C.GL_NONE);
            // uAnimated 1 selects the animated path of the depth program for the callback's
            // geometry.
            GL33C.glUseProgram(depth); integer(depth, "uAlbedo", 0); integer(depth, "uAnimated", 1); GL33C.glDepthMask(true); GL33C.glDisable(GL11C.GL_BLEND);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0); Vector3f eye = new Vector3f(light.position());
            for (int face = 0; face < 6; face++) {
                Vector3f direction = new Vector3f(CUBE_FACES[face]); Vector3f up = Math.abs(direction.y) > .95 ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
                matrix(depth, "uVP", new Matrix4f().perspective((float) Math.PI / 2, 1, .05f, light.radius()).lookAt(eye, new Vector3f(eye).add(direction), up));
                GL33C.glFramebufferTextureLayer(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, actorAtlas, 0, face);
                if (GL33C.glCheckFramebufferStatus(GL30C.GL_DRAW_FRAMEBUFFER) != GL30C.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Imported actor depth target incomplete");
                // The callback receives the depth program id so it can set its own uniforms before
                // drawing.
                GL33C.glViewport(0, 0, ACTOR_SHADOW_SIZE, ACTOR_SHADOW_SIZE); GL33C.glClear(GL11C.GL_DEPTH_BUFFER_BIT); draw.accept(depth);
            }
            // Recorded only after all six faces succeed, so a failed pass is retried next frame.
            actorLightId = light.id(); actorShadowAt = now; actorShadowCenter.set(center);
        } finally {
            GL33C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, fbo); GL33C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, read);
            GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]); GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        }
        return best;
    }

    /**
     * Draws with no dynamic geometry and no actor shadow.
     */
    void render(Matrix4f viewProjection, Vector3f eye, Vector3f forward, EngineConfig config,
                boolean flashlight) throws IOException {
        render(viewProjection, eye, forward, config, flashlight, null, null, null);
    }

    /**
     * Per frame: reset statistics, handle a quality change, pick and stream the working set of
     * groups and textures, choose lights and refresh their depth, then draw opaque, added, dynamic
     * and transparent content in that order.
     */
    void render(Matrix4f viewProjection, Vector3f eye, Vector3f forward, EngineConfig config,
                boolean flashlight, Vector3f dynamicShadowCenter, IntConsumer drawDynamicDepth, Runnable drawDynamic) throws IOException {
        missingGroups = visible = triangles = draws = 0;
        // A quality change drops every texture and the loader's queue, restarts the resolution
        // search and bumps the revision so all shadow layers are redrawn; meshes stay and are
        // trimmed by the new budget below.
        if (config.quality != quality) { quality = config.quality; textureResolution = 0; textures.retain(Set.of()); for (GpuTexture texture : images.values()) GL33C.glDeleteTextures(texture.id()); images.clear(); imageBytes = 0; revision++; }
        Vector3f residency = hasResidencyEye ? residencyEye : eye;
        // Half-size of the query cube. Example: view distance 64 gives 76.
        double radius = config.distance() + 12;
        // Query the groups around the residency eye once per frame.
        int count = map.geometry.query(residency.x - radius, residency.y - radius, residency.z - radius,
                residency.x + radius, residency.y + radius, residency.z + radius, query);
        // Keeps the added boxes that ImportedBoundaryRange.includes accepts for their name,
        // distance squared and this radius.
        workingAdditions = map.additions.boxes.stream().filter(box -> ImportedBoundaryRange.includes(
                box.name(), distanceSquared(box.bounds(), residency), radius)).toList();
        List<Integer> ordered = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            if (map.visuals.groups[query[index]].visible()) ordered.add(query[index]);
        }
        // Nearest groups first, so the budget below favours what is closest to the residency eye.
        ordered.sort(Comparator.comparingDouble(group -> distanceSquared(map.geometry.group(group).bounds(), residency)));
        // This is an upload admission set, not a render-frustum set, so fast camera turns do not discard warmed meshes.
        List<Integer> working = new ArrayList<>(); long requestedMeshBytes = 0;
        for (int group : ordered) {
            long bytes = map.geometry.group(group).bytes();
            // Skips rather than stops. Example: a 24 MiB budget with groups of 20, 6 and 3 MiB
            // admits 20 and 3 and skips 6.
            if (requestedMeshBytes + bytes > meshBudget(quality)) continue;
            working.add(group); requestedMeshBytes += bytes;
        }
        Set<Integer> keep = new HashSet<>(working);
        // Meshes outside the working set are freed, and the revision bump marks shadow layers that
        // may include them as stale.
        for (var iterator = meshes.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            if (keep.contains(entry.getKey())) continue;
            meshBytes -= map.geometry.group(entry.getKey()).bytes(); entry.getValue().close(); iterator.remove(); revision++;
        }
        // The working size bounds how many groups can be missing.
        int[] missing = new int[working.size()]; int missingCount = 0; long uploadedMeshBytes = 0; int meshUploads = 0;
        for (int group : working) {
            if (meshes.containsKey(group)) continue;
            // Mesh uploads are capped per frame; anything not uploaded is requested from the streamer.
            MapGeometryStreamer.Loaded loaded = uploadedMeshBytes < 4L * 1024 * 1024 && meshUploads < 4
                    ? streamer.poll(group) : null;
            // At most four meshes or 4 MiB are uploaded per frame; once either limit is hit the
            // remaining groups are not polled and are counted as missing.
            if (loaded != null) {
                meshes.put(group, new GpuMesh(loaded.data())); long bytes = map.geometry.group(group).bytes();
                meshBytes += bytes; uploadedMeshBytes += bytes; meshUploads++; revision++;
            }
            else { missing[missingCount++] = group; missingGroups++; }
        }
        // Missing groups are requested again every frame until the streamer delivers them.
        streamer.request(missing, missingCount);
        // neededTextures must precede pumpTextures because it sets the target resolution the pump
        // reads.
        Set<ImportedTextureLoader.Key> neededTextures = neededTextures(working, quality); pumpTextures(neededTextures, quality);
        Vector3f lightingForward = hasResidencyEye ? realForward : forward;
        // Runs before the shadow pass so the atlas matches the current quality.
        resizeShadows(config.quality);
        // Without a residency eye lights are chosen every frame; with one, only after residencyEye
        // has been called since the last choice.
        if (!hasResidencyEye || selectedLightingFrame != lightingFrame) {
            // dt is the seconds since the previous choice, 0 the first time.
            long now = System.nanoTime(); double dt = lastLightUpdate == 0 ? 0 : (now - lastLightUpdate) / 1e9; lastLightUpdate = now;
            List<ImportedLightPolicy.Selection.Candidate> candidates = allLights.stream()
                    .filter(light -> lightScore(light, residency) < config.distance())
                    .map(light -> new ImportedLightPolicy.Selection.Candidate(light.id(),
                            lightPriority(light, residency, lightingForward, config.quality))).toList();
            // The candidates are lights whose distance score is below the view distance, each with
            // its priority.
            selectedLights = lightSelection.update(candidates, config.lightCount(), dt);
            selectedLightingFrame = lightingFrame;
        }
        // Same order as selectedLights; ids always resolve because candidates come only from
        // allLights.
        List<ImportedVisuals.Light> lights = selectedLights.stream().map(entry -> lightById.get(entry.id())).toList();
        shadows(lights, config);
        for (ImportedLightPolicy.Selection.Entry entry : selectedLights) {
            ImportedVisuals.Light light = lightById.get(entry.id());
            // Reports each selected light whose depth is either not needed or already held in its
            // slot.
            if (!config.shadows || !light.shadows() || shadowIds[entry.slot()] == entry.id()) lightSelection.ready(entry.id());
        }
        // Runs after shadows so any later uniform setup leaves the main program active.
        int actorShadowLight = actorShadows(lights, config, dynamicShadowCenter, drawDynamicDepth);
        // The main program is bound only after the depth passes, which switched programs.
        GL33C.glUseProgram(shader); integer(shader, "uAnimated", 0); integer(shader, "uGltfMaterial", 0);
        matrix(shader, "uVP", viewProjection); vector(shader, "uEye", eye); vector(shader, "uForward", forward);
        // The flashlight follows the residency eye and its forward direction when one is set.
        vector(shader, "uFlashEye", residency); vector(shader, "uFlashForward", hasResidencyEye ? realForward : forward);
        // Water clipping is enabled only when a reflection plane is set.
        integer(shader, "uClipWater", Float.isFinite(reflectionPlane) ? 1 : 0);
        scalar(shader, "uWaterHeight", Float.isFinite(reflectionPlane) ? reflectionPlane : 0f);
        // Unit layout shared with material and characterBatch: 0 albedo, 1 normal, 2 packed, 3
        // emission, 4 light atlas, 5 actor atlas.
        integer(shader, "uAlbedo", 0); integer(shader, "uNormal", 1); integer(shader, "uPacked", 2); integer(shader, "uEmission", 3);
        integer(shader, "uLightDepth", 4);
        integer(shader, "uActorDepth", 5);
        integer(shader, "uActorShadowEnabled", actorShadowLight >= 0 ? 1 : 0);
        // The index matches the uniform light arrays, since both come from the same lights order.
        integer(shader, "uActorShadowLight", actorShadowLight);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE4); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, atlas);
        // Binds 0 when the actor atlas was never created; actor shadows are disabled then.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE5); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, actorAtlas);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        // Fog density scales inversely with view distance. Example: distance 48 gives 0.0025.
        integer(shader, "uLightCount", lights.size()); integer(shader, "uFlashlight", flashlight ? 1 : 0); integer(shader, "uQuality", quality); scalar(shader, "uBrightness", config.brightness); scalar(shader, "uFog", .12f / config.distance());
        for (int light = 0; light < lights.size(); light++) {
            ImportedVisuals.Light source = lights.get(light); float[] position = source.position(), color = source.color(), direction = source.direction(); ImportedLightPolicy.Selection.Entry entry = selectedLights.get(light);
            GL33C.glUniform4f(uniform(shader, "uLightPosition[" + light + "]"), position[0], position[1], position[2], source.radius());
            // The selection gain scales intensity, which lets a light fade in or out across
            // selections.
            GL33C.glUniform4f(uniform(shader, "uLightColor[" + light + "]"), color[0], color[1], color[2], source.intensity() * entry.gain());
            GL33C.glUniform4f(uniform(shader, "uLightDirection[" + light + "]"), direction[0], direction[1], direction[2], source.cone());
            // -1 means no shadow, -2 means shadowed but its slot is not drawn for this light yet,
            // otherwise the first atlas layer of its slot.
            integer(shader, "uShadowLayer[" + light + "]", config.shadows && source.shadows() ? (shadowIds[entry.slot()] == source.id() ? entry.slot() * 6 : -2) : -1);
        }

        // Transparent groups are collected during the opaque loop and drawn after everything else.
        FrustumIntersection frustum = new FrustumIntersection(viewProjection); List<Integer> transparent = new ArrayList<>();
        GL33C.glDisable(GL11C.GL_BLEND); GL33C.glDepthMask(true);
        for (int group : working) {
            if (!visible(group, frustum)) continue;
            ImportedVisuals.Material material = map.visuals.materials[map.geometry.group(group).material()];
            // Groups without a resident mesh or albedo are skipped inside drawGroup.
            if (material.alphaMode() == 2) transparent.add(group); else drawGroup(group, quality);
        }
        for (ImportedMapAdditions.Box box : workingAdditions) if (visibleBox(box, frustum) && material(map.visuals.materials[box.material()], box.emission(), quality, false)) {
            // Overrides the tint material just set, multiplying the material colour by the box
            // tint per channel, so it must follow the material call.
            float[] color = map.visuals.materials[box.material()].color(), tint = box.tint(); GL33C.glUniform4f(uniform(shader, "uTint"), color[0]*tint[0], color[1]*tint[1], color[2]*tint[2], color[3]*tint[3]);
            GpuMesh mesh = additionMeshes.get(box.id()); mesh.draw(); draws++; triangles += mesh.count / 3; visible++;
        }
        // Dynamic geometry is drawn between the opaque and blended passes so it writes depth
        // before transparent surfaces are blended over it.
        if (drawDynamic != null) drawDynamic.run();
        // Rebinds the program and clears the model flags in case the dynamic callback changed
        // them.
        GL33C.glUseProgram(shader); integer(shader, "uAnimated", 0); integer(shader, "uSkinned", 0); integer(shader, "uGltfMaterial", 0);
        // Farthest first from the camera eye, so nearer transparent surfaces blend over farther
        // ones.
        transparent.sort(Comparator.comparingDouble((Integer group) -> distanceSquared(map.geometry.group(group).bounds(), eye)).reversed());
        // Depth writes stay off while blending so transparent groups do not hide each other, and
        // both states are restored afterwards.
        GL33C.glEnable(GL11C.GL_BLEND); GL33C.glBlendFunc(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA); GL33C.glDepthMask(false);
        for (int group : transparent) drawGroup(group, quality);
        GL33C.glDepthMask(true); GL33C.glDisable(GL11C.GL_BLEND); GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
    }

    private static boolean visibleBox(ImportedMapAdditions.Box box, FrustumIntersection frustum) {
        double[] bounds = box.bounds(); return frustum.testAab((float) bounds[0], (float) bounds[1], (float) bounds[2], (float) bounds[3], (float) bounds[4], (float) bounds[5]);
    }

    /**
     * Draws one group with its material, skipping it when the mesh or albedo is not resident; the
     * main program must be in use.
     */
    private void drawGroup(int group, int quality) {
        GpuMesh mesh = meshes.get(group); if (mesh == null) return;
        ImportedVisuals.Material material = map.visuals.materials[map.geometry.group(group).material()];
        if (!material(material, map.visuals.groups[group].neon(), quality, false)) return;
        mesh.draw(); draws++; triangles += mesh.count / 3; visible++;
    }

    /**
     * Prepares the main program for a caller-drawn model batch with its own textures and factors
     * and returns the program for further uniforms. A texture id of 0 leaves that unit unbound and
     * turns its flag off.
     */
    int characterBatch(GlbModel.Batch batch, int albedo, int normal, int packed, int emission) {
        GL33C.glUseProgram(shader); integer(shader, "uAnimated", 1); integer(shader, "uGltfMaterial", 1); integer(shader, "uModelAOEnabled", 0);
        GL33C.glUniform4fv(uniform(shader, "uTint"), batch.baseColor()); scalar(shader, "uCutoff", batch.alphaCutoff());
        scalar(shader, "uRoughness", batch.roughnessFactor()); scalar(shader, "uMetallic", batch.metallicFactor());
        integer(shader, "uHasNormal", normal == 0 ? 0 : 1); integer(shader, "uHasPacked", packed == 0 ? 0 : 1); integer(shader, "uHasEmission", emission == 0 ? 0 : 1);
        GL33C.glUniform3fv(uniform(shader, "uEmissionColor"), batch.emissive());
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, albedo);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE1); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, normal);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE2); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, packed);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE3); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, emission);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0); return shader;
    }

    /**
     * Player skins are cutout materials with roughness 0.87.
     */
    int playerSkin(int texture) {
        return cutoutMaterial(texture, .87f);
    }

    /**
     * Starts from solidMaterial's role 0 state, then sets a white tint, a 0.1 cutoff and the given
     * roughness, and binds the texture on unit 0, which solidMaterial left active.
     */
    int cutoutMaterial(int texture, float roughness) {
        int program = solidMaterial(0); GL33C.glUniform4f(uniform(program, "uTint"), 1, 1, 1, 1);
        scalar(program, "uCutoff", .1f); scalar(program, "uRoughness", roughness); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        return program;
    }

    /**
     * Prepares the main program for untextured geometry: role picks the tint, metallic and glow;
     * the white texture is bound and the map flags are off.
     */
    int solidMaterial(int role) {
        GL33C.glUseProgram(shader); integer(shader, "uAnimated", 1); integer(shader, "uSkinned", 0); integer(shader, "uGltfMaterial", 0); integer(shader, "uModelAOEnabled", 0);
        integer(shader, "uHasNormal", 0); integer(shader, "uHasPacked", 0); integer(shader, "uHasEmission", 0); GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, white);
        scalar(shader, "uCutoff", 0); scalar(shader, "uRoughness", .72f); scalar(shader, "uMetallic", role == 14 ? .7f : 0);
        // Unlisted roles fall back to a near-black 0.015 grey.
        float[] color = switch (role) { case 4 -> new float[]{.12f,.06f,.025f}; case 8, 16 -> new float[]{1f,.68f,.23f}; case 9, 22 -> new float[]{.5f,.018f,.008f}; case 13 -> new float[]{.024f,.1f,.035f}; case 14 -> new float[]{.18f,.18f,.17f}; case 17 -> new float[]{.035f,.55f,.1f}; case 21 -> new float[]{.035f,.15f,.8f}; default -> new float[]{.015f,.015f,.015f}; };
        GL33C.glUniform4f(uniform(shader, "uTint"), color[0], color[1], color[2], 1);
        // Glowing roles emit three times their tint. Example: role 8 emits (3, 2.04, 0.69).
        boolean glow = role == 8 || role == 16 || role == 17 || role == 21 || role == 22;
        GL33C.glUniform3f(uniform(shader, "uEmissionColor"), glow ? color[0] * 3 : 0f, glow ? color[1] * 3 : 0f, glow ? color[2] * 3 : 0f); return shader;
    }

    /**
     * Uploads RGBA8 pixels as a mipmapped, repeating 2D texture and returns its id; the caller's
     * unpack state and pixel unpack buffer binding are saved and restored in finally.
     */
    private static int uploadTexture(ImportedTextureLoader.Pixels pixels) {
        int alignment = GL33C.glGetInteger(GL11C.GL_UNPACK_ALIGNMENT), rowLength = GL33C.glGetInteger(GL11C.GL_UNPACK_ROW_LENGTH),
                skipRows = GL33C.glGetInteger(GL11C.GL_UNPACK_SKIP_ROWS), skipPixels = GL33C.glGetInteger(GL11C.GL_UNPACK_SKIP_PIXELS),
                unpack = GL33C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // LWJGL needs off-heap memory for the upload, so the pixels are copied into it and freed
        // in finally.
        int id = GL33C.glGenTextures(); ByteBuffer data = MemoryUtil.memAlloc(pixels.rgba().length);
        try {
            data.put(pixels.rgba()).flip();
            // With a pixel unpack buffer bound, GL would read the data argument as an offset into
            // that buffer, so it is unbound for the upload.
            GL33C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
            // Alignment 1 and zero row length and skips match the tightly packed rows of the pixel
            // array.
            GL33C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1); GL33C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
            GL33C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0); GL33C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id); GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA8, pixels.width(), pixels.height(), 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, data);
            // Mipmaps are built from level 0 so trilinear minification works at a distance.
            GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR_MIPMAP_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_REPEAT);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_REPEAT);
            return id;
        }
        catch (RuntimeException exception) { GL33C.glDeleteTextures(id); throw exception; }
        finally {
            MemoryUtil.memFree(data);
            GL33C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, alignment); GL33C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, rowLength);
            GL33C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, skipRows); GL33C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, skipPixels);
            GL33C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, unpack);
        }
    }

    /**
     * Owns one vertex array with its vertex and index buffers; draw binds it and issues one
     * indexed triangle draw.
     */
    private static final class GpuMesh implements AutoCloseable {
        /**
         * Field initializers create the GL objects before the constructor body, so close can
         * delete them even if the copy or upload fails.
         */
        final int vao = GL33C.glGenVertexArrays(), vbo = GL33C.glGenBuffers(), ebo = GL33C.glGenBuffers(), count;
        GpuMesh(IndexedMapGeometry.MeshData data) {
            // The put calls below advance the source buffers' positions, so each MeshData is
            // consumed by one mesh.
            count = data.indices().remaining(); FloatBuffer vertices = MemoryUtil.memAllocFloat(data.vertices().remaining()); IntBuffer indices = MemoryUtil.memAllocInt(count);
            try {
                vertices.put(data.vertices()).flip(); indices.put(data.indices()).flip(); GL33C.glBindVertexArray(vao);
                GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo); GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vertices, GL33C.GL_STATIC_DRAW);
                GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ebo); GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, indices, GL33C.GL_STATIC_DRAW);
                // Interleaved layout of 32 bytes per vertex: attribute 0 is three floats at offset
                // 0, attribute 1 three floats at 12, attribute 2 two floats at 24.
                GL33C.glEnableVertexAttribArray(0); GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 32, 0L);
                GL33C.glEnableVertexAttribArray(1); GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 32, 12L);
                GL33C.glEnableVertexAttribArray(2); GL33C.glVertexAttribPointer(2, 2, GL33C.GL_FLOAT, false, 32, 24L);
            } catch (RuntimeException exception) { close(); throw exception; }
            finally { MemoryUtil.memFree(vertices); MemoryUtil.memFree(indices); }
        }
        /**
         * count is the number of indices, so triangles are count / 3 as the statistics assume.
         */
        void draw() { GL33C.glBindVertexArray(vao); GL33C.glDrawElements(GL33C.GL_TRIANGLES, count, GL33C.GL_UNSIGNED_INT, 0L); }
        @Override public void close() { GL33C.glDeleteVertexArrays(vao); GL33C.glDeleteBuffers(vbo); GL33C.glDeleteBuffers(ebo); }
    }

    /**
     * Frees streamer, loader, meshes, textures, atlases, framebuffer and programs; ids still 0
     * from a partial construction are ignored by GL on delete.
     */
    @Override public void close() {
        // The flag makes a second call, or a call after a failed constructor, a no-op.
        if (closed) return; closed = true;
        streamer.close(); textures.close(); meshes.values().forEach(GpuMesh::close); meshes.clear();
        additionMeshes.values().forEach(GpuMesh::close); additionMeshes.clear();
        for (GpuTexture texture : images.values()) GL33C.glDeleteTextures(texture.id()); images.clear();
        GL33C.glDeleteTextures(white); GL33C.glDeleteTextures(atlas); GL33C.glDeleteTextures(actorAtlas); GL33C.glDeleteFramebuffers(shadowFbo);
        GL33C.glDeleteProgram(shader); GL33C.glDeleteProgram(depth);
    }
}

/*
 * Draws a Simulation's world each frame with OpenGL, at a scaled size into an offscreen target
 * that is then blitted over the caller's viewport. render saves the GL state, builds the camera
 * from the player's eye or a cinematic pose, and poses the actors first. It then takes one of two
 * paths, fixed at construction. renderLegacy draws voxel chunks, details and props with vertex
 * light baked by refreshLighting and bake, plus a one-light shadow map for Clark. renderImported
 * hands the map to ImportedSceneRenderer, with a water reflection pass and callbacks that add
 * props, actors, remote players and the floor bird. GL objects are made in the constructor or on
 * first use, the constructor closes what it made when it fails, and close frees them all.
 */
package com.evtenia.backrooms.render;

import com.evtenia.backrooms.client.EngineConfig;
import com.evtenia.backrooms.engine.CavemanPoster;
import com.evtenia.backrooms.engine.ClarkAnimationBlend;
import com.evtenia.backrooms.engine.FloorBirdFall;
import com.evtenia.backrooms.engine.RetailSigns;
import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;
import com.evtenia.backrooms.engine.imported.ImportedMap;
import com.evtenia.backrooms.engine.imported.ImportedMapAdditions;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;

/**
 * Draws a Simulation's world with OpenGL into whatever framebuffer is bound: the built-in voxel
 * world (chunks, scene details, furniture) with its own "world" shader, or an imported map through
 * ImportedSceneRenderer. The scene is drawn at the configured render scale into an offscreen
 * target and then stretched over the caller's viewport; every GL state touched is put back.
 */
public final class EngineRenderer implements AutoCloseable {
    /** An absolute eye, yaw (0 looks along -z), pitch (positive looks down), roll and horizontal FOV in degrees. */
    public record CameraPose(double x, double y, double z, double yaw, double pitch, double roll, float fov) {}
    /** Clark's clip, clip time and height for a scripted shot; his place comes from the Simulation. */
    public record CinematicClark(int animation, float animationTime, float height) {}

    /**
     * Reset at the start of each render and raised by the draws this renderer issues, so they
     * describe the last frame only; imported frames also add the scene's own counts.
     */
    public int drawCalls, triangles;
    /** Blank while every model and texture loaded; otherwise names what was skipped. */
    public String modelError = "";
    /**
     * Copied from the scene after each imported frame; they stay 0 on the built-in world.
     */
    public int importedLoadingGroups, importedLoadingTextures;
    /** Built-in world: moves with each bake of the lights into chunks and lightmapped details (refreshLighting); -1 before the first. */
    public long lightingRefreshRevision = -1;
    /**
     * Wall time of the last refresh in milliseconds, from System.nanoTime.
     */
    public double lastLightingRefreshMs;
    /**
     * Chunks and lightmapped detail vertices rebaked by the last refresh.
     */
    public int lastLightingChunks, lastLightingDetailVertices;

    /**
     * LEGACY_FAR is the built-in world's far plane; imported maps use
     * ImportedBoundaryRange.FAR_CLIP instead.
     */
    private static final float NEAR = .05f, LEGACY_FAR = 180f;
    /**
     * Chunks are 16 × 16 cell columns, 8 across in x and World.D rounded up to 16s in z; chunk n
     * starts at x = n % 8 × 16 and z = n / 8 × 16. Example: a depth of 40 gives (40 + 15) / 16 = 3
     * rows, so 24 chunks.
     */
    private static final int CHUNKS_X = 8, CHUNKS = CHUNKS_X * ((World.D + 15) / 16);
    /**
     * Texture of the poster plate; addProp skips the prop when it fails to load.
     */
    private static final ResourceLocation POSTER = new ResourceLocation("backrooms", "textures/props/caveman_poster.png");
    /**
     * Texture of the printed sign plate, which addProp also rolls by World.SIGN_ROLL.
     */
    private static final ResourceLocation SIGN = new ResourceLocation("backrooms", "textures/props/retail_clearance.png");
    /** Unit voxel faces: the normal, then four corners as 0/1 offsets. */
    private static final int[][] FACES = {{1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1}, {-1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0},
            {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
            {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1}, {0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0}};
    /** World prop models drawn from backrooms:models/<name>.glb (the rest are FurnitureModels or scene details), normalized to 1.65 × scale. */
    private static final Set<String> GLB_PROPS = Set.of("arcade_banquette", "arcade_storefront", "archibald", "chair", "desk", "generator",
            "house_coffee_table", "house_curtained_window", "house_floral_sofa", "house_fringe_lamp", "house_recliner", "human_sculpture",
            "industrial_ceiling_bay", "redhead", "sketchfab_column", "sketchfab_wall_fine", "sketchfab_wall_striped", "sketchfab_wall_motif", "sofa", "table");
    /** The figures Simulation moves (its stillLives); they face their yaw like Clark does. */
    private static final Set<String> STILL_LIVES = Set.of("archibald", "human_sculpture", "redhead");
    /**
     * GLB props and figures are normalized to this height before their prop scale; the same
     * product is their culling height.
     */
    private static final float PROP_HEIGHT = 1.65f;
    /**
     * Side in texels of the square depth texture for Clark's shadow on the built-in world.
     */
    private static final int ACTOR_SHADOW_SIZE = 1024;
    /** Blood marks fade out over their last seconds before their until. */
    private static final float MARK_FADE = 8f;
    /** How far above the floor the floor bird waits, under the ceiling, before its fall. */
    private static final float FLOOR_BIRD_DROP = 2.8f;

    /**
     * Read on every frame for lights, props and dirty chunks; the caller keeps ownership.
     */
    private final World world;
    /**
     * Non-null only for an imported map, and this alone picks renderImported over renderLegacy for
     * the renderer's life.
     */
    private ImportedSceneRenderer scene;
    /**
     * Imported map only; prepared from the Simulation each frame and drawn in both the shadow and
     * colour callbacks.
     */
    private RemotePlayerRenderer remotePlayers;
    /**
     * Built-in world only: the world program's material layers, bound on units 2 to 4.
     */
    private MaterialTextures materials;
    /**
     * Indexed by chunk number; an entry stays null while its chunk has no visible face.
     */
    private final Mesh[] chunks = new Mesh[CHUNKS];
    /**
     * Batched scene details, built once in buildDetails.
     */
    private final List<Mesh> details = new ArrayList<>();
    /**
     * Furniture and printed plates, built once in the constructor and drawn by both paths.
     */
    private final List<PropDraw> props = new ArrayList<>();
    /**
     * Meshes by model name, built on first use and shared by every prop of that name.
     */
    private final Map<String, List<Mesh>> models = new HashMap<>();
    /**
     * Failed loads are cached as 0, so each missing texture is tried and reported once.
     */
    private final Map<ResourceLocation, Integer> textures = new HashMap<>();
    /**
     * One flat quad per imported water, made on its first draw.
     */
    private final Map<ImportedMapAdditions.Water, Mesh> waters = new HashMap<>();
    /**
     * Uniform locations per program and name, so each lookup reaches GL once.
     */
    private final Map<Integer, Map<String, Integer>> uniforms = new HashMap<>();
    /**
     * worldProgram and actorDepthProgram stay 0 on an imported map; emptyVao feeds the full-screen
     * damage triangle.
     */
    private int worldProgram, overlayProgram, waterProgram, emptyVao;
    /**
     * Layout {fbo, colour texture, depth renderbuffer, width, height}; see target.
     */
    private final int[] frame = new int[5], reflection = new int[5];
    /**
     * While set, the frame is filmed from this pose instead of the player's eye.
     */
    private CameraPose cinematicCamera;
    /**
     * While set, it picks Clark's clip, time and height and shows him even with encounters off.
     */
    private CinematicClark cinematicClark;
    /**
     * Kept until the next presentation call. menuYaw and menuPitch add to the look, cameraRaise
     * lifts the camcorder in, cameraZoom narrows the FOV, and presentationTime drives sway and
     * water.
     */
    private float presentationTime, menuYaw, menuPitch, cameraRaise, cameraZoom;
    /**
     * Makes a second close do nothing.
     */
    private boolean closed;
    /**
     * Holds null for a name that failed, so the load is not retried.
     */
    private final Map<String, Model> glbModels = new HashMap<>();
    /**
     * glbProps are fixed at construction; figures are rebuilt every frame by poseActors from the
     * live stillLives.
     */
    private final List<ActorDraw> glbProps = new ArrayList<>(), figures = new ArrayList<>();
    /** Render-only floor lift from the scene details' flat floors (built-in world only). */
    private FloorOverlay floorOverlay;
    /**
     * 1 × 1 opaque white texture that stands in for a GLB batch without albedo.
     */
    private int white;
    /** Clark this frame, null when hidden; the LOD latch and the clip cross-fade carry over between frames. */
    private ActorDraw clark;
    /**
     * Handed back to ClarkLodPolicy every frame, so the LOD switch keeps its hysteresis.
     */
    private boolean clarkFar;
    /**
     * Starts at Integer.MIN_VALUE so the first clip Clark plays starts with no cross-fade;
     * clarkFromClip is the clip being faded out.
     */
    private int clarkClip = Integer.MIN_VALUE, clarkFromClip;
    /**
     * clarkFromTime is the outgoing clip's time frozen at the switch; clarkBlendSeconds is the
     * fade length from ClarkAnimationBlend.
     */
    private float clarkTime, clarkFromTime, clarkBlendSeconds;
    /**
     * sim.time at the last clip change; the fade runs from here.
     */
    private double clarkSwitchedAt;
    /** Built-in world: Clark's perspective shadow map (unit 5), the depth program drawing it and the light it was last taken from. */
    private int actorDepthProgram, actorShadowMap, actorShadowFbo;
    /**
     * Kept between frames so CharacterShadowPolicy.select can favour the light it chose last time.
     */
    private World.PointLight actorShadowSource;
    /** Imported map: the floor bird's parts, the lowest centre point of their bounds and the radius around it that holds them. */
    private final List<Mesh> floorBird = new ArrayList<>();
    /**
     * Lowest centre of the parts' bounds; drawFloorBird moves this point onto FloorBirdFall's
     * place.
     */
    private final Vector3f floorBirdPivot = new Vector3f();
    /**
     * Culling radius around the pivot, set by loadFloorBird.
     */
    private float floorBirdRadius;
    /** A flat disc for blood drops and marks, made on first use. */
    private Mesh bloodDisc;
    /** Built-in world's baked light: each chunk's vertices, the lightmapped detail batches' vertices, all details as occluders, and the solidity revision and lights last baked. */
    private final float[][] chunkVertices = new float[CHUNKS][];
    /**
     * Insertion order follows buildDetails; the arrays are the ones uploaded into each mesh and
     * are baked again on refresh.
     */
    private final Map<Mesh, float[]> lightmapped = new LinkedHashMap<>();
    /**
     * Every detail's triangles, tested in bake between each lamp and vertex.
     */
    private StaticTriangleOcclusion detailOcclusion;
    /**
     * Last World.occlusionRevision baked; any change rebakes every chunk and lightmapped detail.
     */
    private long bakedOcclusion = -1;
    /**
     * Copy of world.lights at the last bake; refreshLighting compares it by equals to find added
     * and removed lamps.
     */
    private List<World.PointLight> bakedLights = List.of();

    /** The built-in voxel world (World() or World.openingCinematic()). */
    public EngineRenderer(World world, EngineConfig config) throws IOException {
        // Same as the three-argument form with no map, which selects the voxel path.
        this(world, config, null);
    }

    /** An imported map's world; the map stays owned by the caller. */
    public EngineRenderer(World world, EngineConfig config, ImportedMap map) throws IOException {
        this.world = world;
        // Any failure below closes whatever was already made and rethrows, so no GL objects are
        // left behind.
        try {
            // The overlay program and the empty VAO are needed on both paths for the damage flash.
            overlayProgram = ImportedSceneRenderer.program("overlay");
            emptyVao = GL33C.glGenVertexArrays();
            // An imported map gets the scene, remote players, water and floor bird; it builds no
            // chunks, details or lighting.
            if (map != null) {
                scene = new ImportedSceneRenderer(map);
                remotePlayers = new RemotePlayerRenderer();
                waterProgram = ImportedSceneRenderer.program("water");
                loadFloorBird();
            } else {
                worldProgram = ImportedSceneRenderer.program("world");
                waterProgram = ImportedSceneRenderer.program("water");
                actorDepthProgram = ImportedSceneRenderer.program("imported_depth");
                // Material size by quality: 256 at 0, 512 at 1 and 2, 1024 at 3 and 4; any other
                // quality throws ArrayIndexOutOfBoundsException.
                materials = new MaterialTextures(new int[]{256, 512, 512, 1024, 1024}[config.quality]);
                // After building every chunk, the dirty set is drained so the first
                // refreshLighting does not rebuild them again.
                for (int chunk = 0; chunk < CHUNKS; chunk++) buildChunk(chunk);
                world.drainDirtyChunks();
                buildDetails();
                // First bake; bakedOcclusion starts at -1 and bakedLights empty, so every chunk is
                // baked here unless World's revision is also -1.
                refreshLighting();
            }
            // Furniture and printed plates are placed on both kinds of world.
            for (World.Prop prop : world.props) addProp(prop);
            // Four bytes of -1 are 0xFF: an opaque white pixel.
            ByteBuffer pixel = BufferUtils.createByteBuffer(4).put(new byte[]{-1, -1, -1, -1}).flip();
            white = uploadRgba(pixel, 1, 1);
            // Both Clark models load up front; a failure leaves a cached null and a note in
            // modelError.
            glb("clark"); glb("clark_far");
            for (World.Prop prop : world.props) {
                // The redhead_still_life prop shares the redhead GLB.
                String name = prop.model().equals("redhead_still_life") ? "redhead" : prop.model();
                Model model = GLB_PROPS.contains(name) ? glb(name) : null;
                // Still lives go through figure, with floor lift and -yaw; other GLB props get a
                // plain matrix turned by +yaw with no lift.
                if (model != null) glbProps.add(STILL_LIVES.contains(name) ? figure(prop, model, prop.x(), prop.y(), prop.z(), prop.yaw())
                        : new ActorDraw(prop, model, new Matrix4f().translate((float) prop.x(), (float) prop.y(), (float) prop.z()).rotateY(prop.yaw())
                        .scale(prop.scale()).mul(new Matrix4f().set(model.glb.normalization(PROP_HEIGHT))), PROP_HEIGHT * prop.scale()));
            }
        } catch (IOException | RuntimeException failure) { close(); throw failure; }
    }

    /**
     * null returns the view to the player's eye.
     */
    public void cinematicCamera(CameraPose pose) { cinematicCamera = pose; }

    /**
     * null hands the clip back to the simulation.
     */
    public void cinematicClark(CinematicClark clark) { cinematicClark = clark; }

    /**
     * Stored for later frames; nothing is drawn here.
     */
    public void presentation(float time, float menuYaw, float menuPitch, float cameraRaise, float cameraZoom) {
        presentationTime = time; this.menuYaw = menuYaw; this.menuPitch = menuPitch; this.cameraRaise = cameraRaise; this.cameraZoom = cameraZoom;
    }

    public void render(Simulation sim, EngineConfig config, float time, float eyeHeight, boolean flashlight,
                       float damageFlash, float adaptiveScale) {
        // Reads the caller's state before anything changes; the finally block puts it back even
        // when drawing throws.
        GlState saved = new GlState();
        try {
            drawCalls = triangles = 0;
            // Output size comes from the bound viewport, at least 1 pixel each way.
            int outWidth = Math.max(1, saved.viewport[2]), outHeight = Math.max(1, saved.viewport[3]);
            // The scale is floored at .25. Example: 0.5 × 0.4 = 0.2 becomes .25, so a 1920 × 1080
            // viewport renders at 480 × 270.
            float scale = Math.max(.25f, config.scale() * adaptiveScale);
            int width = Math.max(1, Math.round(outWidth * scale)), height = Math.max(1, Math.round(outHeight * scale));
            // Reallocates only when the size changed since the last frame.
            target(frame, width, height);
            // The player's own eye and view: streaming, lights and the flashlight follow it even
            // while a scripted camera films the scene.
            double yaw = sim.yaw + menuYaw, pitch = sim.pitch + menuPitch, roll = sim.cameraRoll;
            // The player's eye is kept apart from the camera so streaming, lights and the
            // flashlight follow it under a cinematic shot.
            Vector3f playerEye = new Vector3f((float) sim.x, (float) (sim.y + eyeHeight), (float) sim.z);
            // Sway moves the eye along (cos yaw, sin yaw), sideways to the view; bob and stair
            // offset lift it.
            if (config.bob) {
                playerEye.add((float) (Math.cos(yaw) * sim.cameraSwayX), (float) (sim.cameraBobY + sim.cameraStairOffset), (float) (Math.sin(yaw) * sim.cameraSwayX));
                pitch += sim.cameraPitchOffset; roll += sim.cameraWalkRoll;
            }
            // Taken before any cinematic override, so the flashlight keeps the player's direction.
            Vector3f playerForward = forward(yaw, pitch);
            // Example: fov 90 with offset 0 and cameraZoom 1 gives 90 × .51 = 45.9 degrees.
            double fov = (config.fov + sim.cameraFovOffset) * (1.0 - cameraZoom * .49);
            Vector3f eye = playerEye;
            // A cinematic pose replaces eye, angles and FOV, including the player's bob and zoom.
            if (cinematicCamera != null) {
                eye = new Vector3f((float) cinematicCamera.x(), (float) cinematicCamera.y(), (float) cinematicCamera.z());
                yaw = cinematicCamera.yaw(); pitch = cinematicCamera.pitch(); roll = cinematicCamera.roll(); fov = cinematicCamera.fov();
            }
            Vector3f forward = forward(yaw, pitch);
            float aspect = outWidth / (float) outHeight;
            // Turns the horizontal FOV into the vertical one that perspective takes. Example: 90
            // degrees at 16:9 gives tan 45° / 1.778 = .5625, so 2 × atan = 58.7 degrees.
            float vertical = (float) (2 * Math.atan(Math.tan(Math.toRadians(fov) / 2) / aspect));
            // Yaw, then pitch, then roll about the view axis, applied after moving the world by
            // -eye.
            Matrix4f view = new Matrix4f().rotateZ((float) roll).rotateX((float) pitch).rotateY((float) yaw).translate(-eye.x, -eye.y, -eye.z);
            Matrix4f projection = new Matrix4f().perspective(vertical, aspect, NEAR, scene != null ? ImportedBoundaryRange.FAR_CLIP : LEGACY_FAR);
            Matrix4f viewProjection = new Matrix4f(projection).mul(view);
            // Must run before either path: drawActors and legacyActorShadow read clark and figures
            // from it.
            poseActors(sim, config, eye);

            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frame[0]);
            GL33C.glViewport(0, 0, width, height);
            // Set explicitly because the caller's state may differ; it is restored in finally.
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST); GL33C.glDisable(GL33C.GL_CULL_FACE); GL33C.glDisable(GL33C.GL_BLEND);
            GL33C.glEnable(GL33C.GL_DEPTH_TEST); GL33C.glDepthFunc(GL33C.GL_LEQUAL); GL33C.glDepthMask(true);
            GL33C.glClearColor(.06f, .055f, .05f, 1); GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
            // null when the camcorder is lowered.
            Matrix4f camcorder = camcorder(view);
            if (scene != null) renderImported(sim, config, flashlight, viewProjection, projection, view, eye, forward, playerEye, playerForward, camcorder, width, height);
            else renderLegacy(sim, config, flashlight, viewProjection, eye, playerEye, playerForward, camcorder);
            // A full-screen triangle from the empty VAO, tinted dark red, with alpha capped at 1.
            if (damageFlash > 0) {
                GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glEnable(GL33C.GL_BLEND); GL33C.glBlendFunc(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA);
                GL33C.glUseProgram(overlayProgram); GL33C.glUniform4f(uniform(overlayProgram, "uColor"), .55f, 0, 0, Math.min(1, damageFlash));
                GL33C.glBindVertexArray(emptyVao); GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3); drawCalls++;
            }
            // Nearest filtering when the sizes match, linear when the frame was scaled.
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, frame[0]); GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, saved.drawFramebuffer);
            GL33C.glBlitFramebuffer(0, 0, width, height, saved.viewport[0], saved.viewport[1], saved.viewport[0] + outWidth,
                    saved.viewport[1] + outHeight, GL33C.GL_COLOR_BUFFER_BIT, width == outWidth && height == outHeight ? GL33C.GL_NEAREST : GL33C.GL_LINEAR);
        } catch (IOException failure) {
            // IOException comes only from renderImported.
            throw new UncheckedIOException(failure);
        } finally { saved.restore(); }
    }

    private void renderLegacy(Simulation sim, EngineConfig config, boolean flashlight, Matrix4f viewProjection, Vector3f eye,
                              Vector3f playerEye, Vector3f playerForward, Matrix4f camcorder) {
        // Rebuilds dirty chunks and rebakes light before any uniform is set.
        refreshLighting();
        int program = worldProgram;
        GL33C.glUseProgram(program);
        // Lighting uses the camera eye, while the flashlight uniforms use the player's eye and
        // forward.
        matrix(program, "uVP", viewProjection); vector(program, "uEye", eye);
        vector(program, "uFlashEye", playerEye); vector(program, "uFlashForward", playerForward);
        GL33C.glUniform1i(uniform(program, "uFlashlight"), flashlight ? 1 : 0);
        GL33C.glUniform1i(uniform(program, "uQuality"), config.quality);
        GL33C.glUniform1f(uniform(program, "uBrightness"), config.brightness);
        // Fog density falls as draw distance grows. Example: a distance of 60 gives .002.
        GL33C.glUniform1f(uniform(program, "uFog"), .12f / config.distance());
        // Unit 0 holds albedo, units 2 to 4 hold materials and unit 5 holds Clark's shadow map.
        GL33C.glUniform1i(uniform(program, "uTexture"), 0); GL33C.glUniform1i(uniform(program, "uMaterialAlbedo"), 2);
        GL33C.glUniform1i(uniform(program, "uMaterialNormal"), 3); GL33C.glUniform1i(uniform(program, "uMaterialRoughness"), 4);
        GL33C.glUniform1i(uniform(program, "uSkinned"), 0);
        materials.bind();
        // The lights nearest the camera, up to the quality's light count.
        List<World.PointLight> lights = new ArrayList<>(world.lights);
        // Sort key is the distance from the eye to the light's sphere, 0 inside it. Example: a
        // light 10 away with radius 4 scores 6.
        lights.sort(Comparator.comparingDouble(light -> Math.max(0, Math.hypot(Math.hypot(light.x() - eye.x, light.y() - eye.y), light.z() - eye.z) - light.radius())));
        // At most 24 lights, the shader's limit here, and no more than config.lightCount.
        int count = Math.min(Math.min(24, config.lightCount()), lights.size());
        float[] positions = new float[count * 4], colors = new float[count * 4];
        for (int i = 0; i < count; i++) {
            World.PointLight light = lights.get(i);
            positions[i * 4] = (float) light.x(); positions[i * 4 + 1] = (float) light.y(); positions[i * 4 + 2] = (float) light.z(); positions[i * 4 + 3] = light.radius();
            colors[i * 4] = light.r(); colors[i * 4 + 1] = light.g(); colors[i * 4 + 2] = light.b(); colors[i * 4 + 3] = light.intensity();
        }
        GL33C.glUniform1i(uniform(program, "uLightCount"), count);
        // Arrays are uploaded only when there is a light to send.
        if (count > 0) { GL33C.glUniform4fv(uniform(program, "uLightPosition"), positions); GL33C.glUniform4fv(uniform(program, "uLightColor"), colors); }
        GL33C.glUniform1i(uniform(program, "uActorShadow"), 5);
        // Draws the shadow map and rebinds frame[0] and the world program before returning; the
        // result indexes the uploaded lights.
        GL33C.glUniform1i(uniform(program, "uActorShadowLight"), legacyActorShadow(sim, config, eye, lights, count));

        FrustumIntersection frustum = new FrustumIntersection(viewProjection);
        GL33C.glUniform1i(uniform(program, "uAnimated"), 0);
        // Two passes: opaque first, translucent second. The second pass first draws props,
        // camcorder and actors with opaque state, then turns on blending and stops depth writes
        // for glass and water.
        for (boolean translucent : new boolean[]{false, true}) {
            if (translucent) {
                // Props, actors and the camcorder join the opaque pass before glass and water.
                GL33C.glUniform1i(uniform(program, "uAnimated"), 1);
                for (PropDraw prop : props) {
                    // Culls by a sphere of 3 × scale around the prop's origin.
                    if (!frustum.testSphere(prop.model.m30(), prop.model.m31(), prop.model.m32(), 3 * prop.scale)) continue;
                    setModel(program, prop.model);
                    // A printed plate has one mesh, drawn with an alpha cutoff of .1.
                    if (prop.texture != 0) { legacyMaterial(0, prop.texture); GL33C.glUniform1f(uniform(program, "uCutoff"), .1f); draw(prop.meshes.get(0)); }
                    else for (Mesh part : prop.meshes(eye)) { legacyMaterial(part.material, 0); draw(part); }
                }
                if (camcorder != null) { setModel(program, camcorder); for (Mesh part : model("camcorder")) { legacyMaterial(part.material, 0); draw(part); } }
                // drawActors switches programs and uniforms, so the world program and its flags
                // are set again after it.
                drawActors(sim, viewProjection, eye, 0);
                GL33C.glUseProgram(program); GL33C.glUniform1i(uniform(program, "uAnimated"), 0); GL33C.glUniform1i(uniform(program, "uSkinned"), 0);
                materials.bind();
                GL33C.glEnable(GL33C.GL_BLEND); GL33C.glBlendFunc(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA); GL33C.glDepthMask(false);
            }
            // Each chunk draws one range per material, with only the ranges of this pass's kind.
            for (int chunk = 0; chunk < CHUNKS; chunk++) {
                Mesh mesh = chunks[chunk];
                if (mesh == null || !frustum.testAab(mesh.bounds[0], mesh.bounds[1], mesh.bounds[2], mesh.bounds[3], mesh.bounds[4], mesh.bounds[5])) continue;
                for (int range = 0; range < mesh.ranges.length; range += 3) {
                    if (translucent(mesh.ranges[range]) != translucent) continue;
                    // legacyMaterial sets uUvScale to 1, so the override to .5 must follow it.
                    legacyMaterial(mesh.ranges[range], 0); GL33C.glUniform1f(uniform(program, "uUvScale"), .5f);
                    draw(mesh, mesh.ranges[range + 1], mesh.ranges[range + 2]);
                }
            }
            for (Mesh detail : details) {
                if (translucent(detail.material) != translucent || !frustum.testAab(detail.bounds[0], detail.bounds[1], detail.bounds[2], detail.bounds[3], detail.bounds[4], detail.bounds[5])) continue;
                // A detail's own texture, when it has one, replaces the material layer.
                legacyMaterial(detail.material, detail.texture);
                draw(detail);
            }
        }
        // The material is reset to plain before blood, which reuses the world program.
        legacyMaterial(0, 0); drawBlood(sim, program, frustum, eye);
        legacyRipples(sim, viewProjection, eye, frustum);
        // Undoes the blending and depth-write changes left by the translucent pass and drawBlood.
        GL33C.glDepthMask(true); GL33C.glDisable(GL33C.GL_BLEND);
    }

    private void renderImported(Simulation sim, EngineConfig config, boolean flashlight, Matrix4f viewProjection, Matrix4f projection,
                                Matrix4f view, Vector3f eye, Vector3f forward, Vector3f playerEye, Vector3f playerForward,
                                Matrix4f camcorder, int width, int height) throws IOException {
        // Residency follows the player's eye, not a cinematic camera.
        scene.residencyEye(playerEye, playerForward);
        remotePlayers.prepare(sim);
        // Draw distance bounds both water picking and remote-player drawing.
        float range = config.distance();
        // The nearest water below the camera gets a mirrored pass for its reflection.
        ImportedMapAdditions.Water water = null;
        FrustumIntersection frustum = new FrustumIntersection(viewProjection);
        // A water qualifies when it is below the eye, in view and within range horizontally; the
        // nearest surface height wins. Example: with the eye at y 5, surfaces at 1 and 3 both
        // qualify and 3 wins.
        for (ImportedMapAdditions.Water candidate : world.importedAdditions.waters) {
            if (candidate.surfaceY() >= eye.y || !frustum.testAab((float) candidate.minX(), (float) candidate.surfaceY(), (float) candidate.minZ(), (float) candidate.maxX(), (float) candidate.surfaceY(), (float) candidate.maxZ())) continue;
            // Horizontal distance from the eye to the water rectangle, 0 along each axis where the
            // eye lies inside it.
            double dx = Math.max(candidate.minX() - eye.x, Math.max(0, eye.x - candidate.maxX())), dz = Math.max(candidate.minZ() - eye.z, Math.max(0, eye.z - candidate.maxZ()));
            if (Math.hypot(dx, dz) < range && (water == null || Math.abs(eye.y - candidate.surfaceY()) < Math.abs(eye.y - water.surfaceY()))) water = candidate;
        }
        if (water != null) {
            float surface = (float) water.surfaceY();
            // The reflection renders at half size, at least 1 × 1.
            target(reflection, Math.max(1, width / 2), Math.max(1, height / 2));
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, reflection[0]); GL33C.glViewport(0, 0, reflection[3], reflection[4]);
            GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
            // Mirrors heights about the surface: y becomes 2 × surface − y.
            Matrix4f mirror = new Matrix4f().translate(0, surface, 0).scale(1, -1, 1).translate(0, -surface, 0);
            // The plane is reset to NaN in finally so the main pass is not clipped by it.
            scene.reflectionPlane(surface);
            try { scene.render(new Matrix4f(projection).mul(view).mul(mirror), new Vector3f(eye.x, 2 * surface - eye.y, eye.z), new Vector3f(forward.x, -forward.y, forward.z), config, flashlight); }
            finally { scene.reflectionPlane(Float.NaN); }
            drawCalls += scene.draws; triangles += scene.triangles;
            // Returns to the main target at full size.
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frame[0]); GL33C.glViewport(0, 0, width, height);
        }
        // Clark's shadow cube follows him while he is near enough to cast one.
        Vector3f shadowCenter = clark != null && CharacterShadowPolicy.eligible(config.quality, config.shadows, Math.hypot(sim.clarkX - eye.x, sim.clarkZ - eye.z))
                ? new Vector3f((float) sim.clarkX, (float) CharacterShadowPolicy.centerY(sim.clarkY), (float) sim.clarkZ) : null;
        // Sums the remote players' counts from both callbacks; the other draws in the callbacks
        // add to drawCalls directly.
        int[] dynamic = new int[2];
        // The first callback draws into Clark's shadow with the depth program it is given; the
        // second adds props, camcorder, remote players, actors and the floor bird to the lit pass.
        scene.render(viewProjection, eye, forward, config, flashlight, shadowCenter, depthProgram -> {
            remotePlayers.render(scene, depthProgram, playerEye, range); dynamic[0] += remotePlayers.draws; dynamic[1] += remotePlayers.triangles;
            drawActors(sim, viewProjection, eye, depthProgram);
        }, () -> {
            for (PropDraw prop : props) {
                if (!frustum.testSphere(prop.model.m30(), prop.model.m31(), prop.model.m32(), 3 * prop.scale)) continue;
                // Printed plates use the scene's cutout material at .8; furniture parts use the
                // solid material of their ids.
                if (prop.texture != 0) { setModel(scene.cutoutMaterial(prop.texture, .8f), prop.model); draw(prop.meshes.get(0)); }
                else for (Mesh part : prop.meshes(eye)) { setModel(scene.solidMaterial(part.material), prop.model); draw(part); }
            }
            if (camcorder != null) for (Mesh part : model("camcorder")) { setModel(scene.solidMaterial(part.material), camcorder); draw(part); }
            remotePlayers.render(scene, 0, playerEye, range); dynamic[0] += remotePlayers.draws; dynamic[1] += remotePlayers.triangles;
            drawActors(sim, viewProjection, eye, 0);
            drawFloorBird(sim, frustum);
        });
        drawCalls += scene.draws + dynamic[0]; triangles += scene.triangles + dynamic[1];
        // Reported so callers can show streaming progress.
        importedLoadingGroups = scene.missingGroups; importedLoadingTextures = scene.missingTextures;
        // Blood uses the scene's solid material 0 and must come before water so it blends under
        // the surface.
        drawBlood(sim, scene.solidMaterial(0), frustum, eye);
        drawWaters(sim, viewProjection, eye, frustum, water, width, height);
    }

    /**
     * Every imported water surface in the frustum, seen from above or below, with the ripple rings
     * of sim.waterRipples. Only the reflected one (the nearest below the eye, or null) samples the
     * mirrored pass; the others show the water's own colour.
     */
    private void drawWaters(Simulation sim, Matrix4f viewProjection, Vector3f eye, FrustumIntersection frustum, ImportedMapAdditions.Water reflected, int width, int height) {
        // uViewport lets the shader sample the half-size reflection by screen position.
        GL33C.glUseProgram(waterProgram); matrix(waterProgram, "uVP", viewProjection); vector(waterProgram, "uEye", eye);
        GL33C.glUniform2f(uniform(waterProgram, "uViewport"), width, height); GL33C.glUniform1f(uniform(waterProgram, "uTime"), presentationTime);
        GL33C.glUniform1i(uniform(waterProgram, "uReflection"), 0); ripples(sim);
        // The reflection texture is bound for every surface, but only the one with uReflect set to
        // 1 uses it.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, reflection[1]);
        GL33C.glEnable(GL33C.GL_BLEND); GL33C.glBlendFunc(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA); GL33C.glDepthMask(false);
        for (ImportedMapAdditions.Water water : world.importedAdditions.waters) {
            if (!frustum.testAab((float) water.minX(), (float) water.surfaceY(), (float) water.minZ(), (float) water.maxX(), (float) water.surfaceY(), (float) water.maxZ())) continue;
            GL33C.glUniform1i(uniform(waterProgram, "uReflect"), water == reflected ? 1 : 0);
            // A mesh is made on first draw and kept until close.
            draw(waters.computeIfAbsent(water, EngineRenderer::waterMesh));
        }
        // Puts back depth writes and disables blending.
        GL33C.glDepthMask(true); GL33C.glDisable(GL33C.GL_BLEND);
    }

    /** Built-in world: the ripple rings of sim.waterRipples over the chunks' water faces, drawn again with the water program. */
    private void legacyRipples(Simulation sim, Matrix4f viewProjection, Vector3f eye, FrustumIntersection frustum) {
        // No ripples means no second pass over the water faces.
        if (sim.waterRipples.isEmpty()) return;
        GL33C.glUseProgram(waterProgram); matrix(waterProgram, "uVP", viewProjection); vector(waterProgram, "uEye", eye);
        // uRingsOnly draws just the rings over the water faces the chunks already drew.
        GL33C.glUniform1i(uniform(waterProgram, "uRingsOnly"), 1); ripples(sim);
        for (Mesh mesh : chunks) {
            if (mesh == null || !frustum.testAab(mesh.bounds[0], mesh.bounds[1], mesh.bounds[2], mesh.bounds[3], mesh.bounds[4], mesh.bounds[5])) continue;
            // Only WATER ranges take rings.
            for (int range = 0; range < mesh.ranges.length; range += 3) if (mesh.ranges[range] == World.WATER) draw(mesh, mesh.ranges[range + 1], mesh.ranges[range + 2]);
        }
    }

    /** Up to 16 ripples on the bound water program: x, z, age and strength faded over Simulation.WATER_RIPPLE_LIFETIME. */
    private void ripples(Simulation sim) {
        // At most 16 ripples; any more are ignored.
        int count = Math.min(16, sim.waterRipples.size());
        float[] ripples = new float[count * 4];
        for (int i = 0; i < count; i++) {
            Simulation.WaterRipple ripple = sim.waterRipples.get(i);
            // Age is clamped at 0 for a ripple that starts after sim.time.
            double age = Math.max(0, sim.time - ripple.started());
            ripples[i * 4] = (float) ripple.x(); ripples[i * 4 + 1] = (float) ripple.z(); ripples[i * 4 + 2] = (float) age;
            // Example: strength 1 at half of WATER_RIPPLE_LIFETIME gives .5; at or past the
            // lifetime it gives 0.
            ripples[i * 4 + 3] = (float) (ripple.strength() * Math.max(0, 1 - age / Simulation.WATER_RIPPLE_LIFETIME));
        }
        GL33C.glUniform1i(uniform(waterProgram, "uRippleCount"), count);
        if (count > 0) GL33C.glUniform4fv(uniform(waterProgram, "uRipples"), ripples);
    }

    /**
     * Blood drops as small dark-red discs facing the eye, and blood marks as discs lying on their
     * surface that fade out over their last MARK_FADE seconds before until. The program comes bound
     * with a plain material (the world program or the imported map's solid material); each disc
     * sets its own uModel and tint. Leaves blending on and depth writes off.
     */
    private void drawBlood(Simulation sim, int program, FrustumIntersection frustum, Vector3f eye) {
        // Skips all state changes when there is nothing to draw.
        if (sim.blood.isEmpty() && sim.bloodMarks.isEmpty()) return;
        // A unit disc of ten 36° triangles around the origin in the xy plane, normal +z, with uv
        // mapping [-1, 1] to [0, 1].
        if (bloodDisc == null) {
            Floats disc = new Floats();
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5, b = (i + 1) * Math.PI / 5;
                disc.add(0, 0, 0, 0, 0, 1, .5f, .5f);
                disc.add((float) Math.cos(a), (float) Math.sin(a), 0, 0, 0, 1, .5f + .5f * (float) Math.cos(a), .5f + .5f * (float) Math.sin(a));
                disc.add((float) Math.cos(b), (float) Math.sin(b), 0, 0, 0, 1, .5f + .5f * (float) Math.cos(b), .5f + .5f * (float) Math.sin(b));
            }
            bloodDisc = new Mesh(disc.toArray(), 0, 0);
        }
        GL33C.glEnable(GL33C.GL_BLEND); GL33C.glBlendFunc(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA); GL33C.glDepthMask(false);
        // uAnimated makes the shader read uModel for each disc.
        GL33C.glUniform1i(uniform(program, "uAnimated"), 1); GL33C.glUniform1f(uniform(program, "uRoughness"), .75f);
        // Drops face the eye: their normal points from the drop to the eye.
        for (Simulation.BloodDrop drop : sim.blood)
            bloodDisc(program, frustum, drop.x, drop.y, drop.z, eye.x - drop.x, eye.y - drop.y, eye.z - drop.z, drop.size, 1);
        // Fade example: 4 seconds before until, alpha is 4 / 8 = .5; past until it is not above 0,
        // and bloodDisc skips it.
        for (Simulation.BloodMark mark : sim.bloodMarks)
            bloodDisc(program, frustum, mark.x(), mark.y(), mark.z(), mark.nx(), mark.ny(), mark.nz(), mark.size(), (float) Math.min(1, (mark.until() - sim.time) / MARK_FADE));
    }

    private void bloodDisc(int program, FrustumIntersection frustum, double x, double y, double z, double nx, double ny, double nz, double radius, float alpha) {
        // Culled by its radius; a non-positive alpha draws nothing.
        if (alpha <= 0 || !frustum.testSphere((float) x, (float) y, (float) z, (float) radius)) return;
        // Turns the disc's +z onto the given normal, which need not be unit length, and scales it
        // to the radius.
        setModel(program, new Matrix4f().translate((float) x, (float) y, (float) z).rotate(new Quaternionf().rotationTo(0, 0, 1, (float) nx, (float) ny, (float) nz)).scale((float) radius));
        GL33C.glUniform4f(uniform(program, "uTint"), .24f, .012f, .008f, alpha);
        draw(bloodDisc);
    }

    /** Loads the floor bird's parts (AuthoredSceneGeometry's cinematic set is floor_bird alone), with a texture only for the materials they use. */
    private void loadFloorBird() {
        // Bounds start inverted so the first part sets them.
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (SceneDetails.Detail part : AuthoredSceneGeometry.load(true)) {
            int texture = texture(part.texture());
            // Parts whose texture fails to load are left out.
            if (texture == 0) continue;
            Mesh mesh = new Mesh(part.vertices(), part.material(), texture);
            floorBird.add(mesh);
            for (int axis = 0; axis < 3; axis++) { bounds[axis] = Math.min(bounds[axis], mesh.bounds[axis]); bounds[axis + 3] = Math.max(bounds[axis + 3], mesh.bounds[axis + 3]); }
        }
        // Pivot: centre of the bounds in x and z, at their lowest y.
        floorBirdPivot.set((bounds[0] + bounds[3]) / 2, bounds[1], (bounds[2] + bounds[5]) / 2);
        // Half the x and z extents and the full height. Example: bounds 2 × 1 × 4 give √(1 + 1 +
        // 4) ≈ 2.45.
        floorBirdRadius = (float) Math.hypot(Math.hypot((bounds[3] - bounds[0]) / 2, bounds[4] - bounds[1]), (bounds[5] - bounds[2]) / 2);
    }

    /**
     * The floor bird on the imported map, its pivot at FloorBirdFall's X/Y/Z turned by YAW, read
     * from sim.floorBird at sim.time: FLOOR_BIRD_DROP above the floor while the fall waits, falling
     * with gravity's ease-in over DURATION, then lying on the floor.
     */
    private void drawFloorBird(Simulation sim, FrustumIntersection frustum) {
        // Nothing to draw when loadFloorBird found no parts.
        if (floorBird.isEmpty()) return;
        // 0 while waiting, otherwise elapsed time as a fraction of DURATION.
        double fall = sim.floorBird.phase(sim.time) == FloorBirdFall.Phase.WAITING ? 0 : sim.floorBird.elapsed(sim.time) / FloorBirdFall.DURATION;
        // Ease-in drop. Example: fall .5 gives Y + 2.8 × .75 = Y + 2.1; fall 1 reaches Y.
        float y = (float) (FloorBirdFall.Y + FLOOR_BIRD_DROP * (1 - fall * fall));
        if (!frustum.testSphere((float) FloorBirdFall.X, y, (float) FloorBirdFall.Z, floorBirdRadius)) return;
        // Moves the pivot to the origin, turns by YAW, then places it at the bird's point.
        Matrix4f model = new Matrix4f().translate((float) FloorBirdFall.X, y, (float) FloorBirdFall.Z).rotateY((float) FloorBirdFall.YAW)
                .translate(-floorBirdPivot.x, -floorBirdPivot.y, -floorBirdPivot.z);
        for (Mesh part : floorBird) { setModel(scene.cutoutMaterial(part.texture, .8f), model); draw(part); }
    }

    /**
     * Draws the actors this frame's poses picked: the still-life figures, Clark when he is shown
     * and, in the colour pass, the GLB props whose place holds no still life. Called once per frame
     * in the opaque pass of both paths with depthProgram 0, where actors outside the view are
     * culled, and on imported maps also once per actor-shadow cube face with ImportedSceneRenderer's
     * depth program, where the figures and Clark are drawn unculled and uSkinned is reset after.
     * Each model goes through drawModel: the imported map's character material, the built-in
     * world's (legacyCharacterBatch) or the depth program, with its model matrix and joint palette;
     * what is drawn counts in drawCalls and triangles.
     */
    private void drawActors(Simulation sim, Matrix4f viewProjection, Vector3f eye, int depthProgram) {
        // Shadow faces take only the moving figures; the colour pass culls against the view.
        FrustumIntersection frustum = depthProgram == 0 ? new FrustumIntersection(viewProjection) : null;
        // Figures come first, then Clark when shown.
        List<ActorDraw> draws = new ArrayList<>(figures);
        if (clark != null) draws.add(clark);
        // GLB props join only the colour pass, and only when no live still life claims that home.
        if (depthProgram == 0) for (ActorDraw prop : glbProps) if (sim.stillLife(prop.home) == null) draws.add(prop);
        for (ActorDraw actor : draws) {
            Matrix4f m = actor.matrix;
            // Culling sphere centred at half height, with the full height as radius.
            if (frustum == null || frustum.testSphere(m.m30(), m.m31() + actor.height / 2, m.m32(), actor.height)) drawModel(actor.model, m, depthProgram);
        }
        // Resets skinning on the depth program so later static geometry drawn with it is not
        // skinned.
        if (depthProgram != 0) GL33C.glUniform1i(uniform(depthProgram, "uSkinned"), 0);
    }

    /**
     * Picks and poses this frame's actors before any pass draws them. Clark: the near or far model
     * through ClarkLodPolicy's latch, the clip from cinematicClark or the simulation (one-shot
     * clips held on their last frame) cross-faded over ClarkAnimationBlend's time, turned by his
     * displayed yaw and lifted onto a detail floor under his posed footprint (AnimatedSupport).
     * The still-life figures stand at their live place in their model's rest pose.
     */
    private void poseActors(Simulation sim, EngineConfig config, Vector3f eye) {
        // Rebuilt every frame from the live figures.
        figures.clear();
        for (Simulation.StillLife figure : sim.stillLives) {
            // Uses only models already loaded; no GLB is loaded here.
            Model model = glbModels.get(figure.home.model().equals("redhead_still_life") ? "redhead" : figure.home.model());
            if (model != null) figures.add(figure(figure.home, model, figure.x, figure.y, figure.z, figure.yaw));
        }
        // null hides Clark for this frame.
        clark = null;
        Model near = glbModels.get("clark"), far = glbModels.get("clark_far");
        // Hidden without a cinematic when encounters are off, or when neither model loaded.
        if (cinematicClark == null && !sim.encountersEnabled() || near == null && far == null) return;
        // A grab in progress (grab time 0 or more) is passed to the policy along with quality and
        // squared distance.
        clarkFar = ClarkLodPolicy.useFar(clarkFar, sim.clarkGrabTime >= 0, config.quality, eye.distanceSquared((float) sim.clarkX, (float) sim.clarkY, (float) sim.clarkZ));
        // Far when latched and loaded, or when the near model is missing.
        Model model = clarkFar && far != null || near == null ? far : near;
        int clip = cinematicClark != null ? cinematicClark.animation() : sim.clarkAnimation();
        // A cinematic time wins; otherwise each clip reads its own clock, and the rest run on
        // sim.time.
        double time = cinematicClark != null ? cinematicClark.animationTime() : switch (clip) {
            case 0 -> sim.clarkAttackTime;
            // A finisher stays on its last frame once death has ended the grab.
            case 1, 5, 6 -> sim.clarkGrabTime < 0 ? Double.MAX_VALUE : sim.clarkGrabTime;
            // Walk clips run on the walk clock.
            case 3, 7, 9 -> sim.clarkWalkTime;
            default -> sim.time;
        };
        // Walk and idle clips loop; the rest play once and hold their last frame.
        boolean looping = clip == 3 || clip == 4 || clip == 7 || clip == 8 || clip == 9 || clip == 10;
        // Clip length decides the clamp for one-shot clips.
        float duration = model.glb.clipDuration(clip);
        // nextDown keeps the time just before the end so the last frame holds; the
        // Double.MAX_VALUE set for finishers lands here.
        if (!looping) time = Math.max(0, Math.min(time, Math.nextDown(duration)));
        // On a clip change, the outgoing clip and its last time are kept for the cross-fade; the
        // first clip gets none.
        if (clip != clarkClip) {
            clarkBlendSeconds = clarkClip == Integer.MIN_VALUE ? 0 : ClarkAnimationBlend.seconds(clarkClip, clip);
            clarkFromClip = clarkClip; clarkFromTime = clarkTime; clarkSwitchedAt = sim.time; clarkClip = clip;
        }
        clarkTime = (float) time;
        // Example: switched at 10.0 with a .4 second fade, sim.time 10.1 gives .25. A clock that
        // moved back before the switch gives 1.
        double blend = clarkBlendSeconds <= 0 || sim.time < clarkSwitchedAt ? 1 : Math.min(1, (sim.time - clarkSwitchedAt) / clarkBlendSeconds);
        if (blend < 1) model.glb.pose(clarkFromClip, clarkFromTime, clip, clarkTime, (float) blend, model.palette);
        else model.glb.pose(clip, clarkTime, model.palette);
        float height = cinematicClark != null ? cinematicClark.height() : (float) Simulation.CLARK_HEIGHT;
        float[] normalization = model.glb.normalization(height);
        // Support is rebuilt when a model is first posed or Clark's height changes.
        if (model.support == null || model.supportHeight != height) {
            model.support = new AnimatedSupport(normalization, height); model.supportHeight = height;
            for (GlbModel.Batch batch : model.glb.batches()) model.support.add(batch.vertices(), model.palette);
        }
        model.support.update();
        // Negated like the figures' yaw; lift stays 0 without a floor overlay or a valid support.
        float yaw = (float) -sim.clarkLookYaw(), lift = 0;
        if (floorOverlay != null && model.support.valid) {
            Vector3f foot = new Matrix4f().translate((float) sim.clarkX, (float) sim.clarkY, (float) sim.clarkZ).rotateY(yaw)
                    .transformPosition(new Vector3f((float) model.support.x, (float) model.support.y, (float) model.support.z));
            // The overlay's height at the posed footprint, less Clark's own y.
            lift = (float) (floorOverlay.height(foot.x, sim.clarkY, foot.z) - sim.clarkY);
        }
        // The same translation and turn as the footprint, scaled to Clark's height by the
        // normalization.
        clark = new ActorDraw(null, model, new Matrix4f().translate((float) sim.clarkX, (float) sim.clarkY + lift, (float) sim.clarkZ).rotateY(yaw)
                .mul(new Matrix4f().set(normalization)), height);
    }

    /**
     * Built-in world: when Clark is near enough to cast a shadow, draws him and the figures into a
     * perspective depth map from the uploaded light that lights him best (kept while it stays
     * within CharacterShadowPolicy's hysteresis), and sets its matrix and fade on the world
     * program. Returns that light's index among the uploaded lights, or -1 for no shadow.
     */
    private int legacyActorShadow(Simulation sim, EngineConfig config, Vector3f eye, List<World.PointLight> lights, int count) {
        // Horizontal distance decides eligibility and the fade.
        double horizontal = Math.hypot(sim.clarkX - eye.x, sim.clarkZ - eye.z);
        // Clearing the source lets a later shot pick a new light freely.
        if (clark == null || !CharacterShadowPolicy.eligible(config.quality, config.shadows, horizontal)) { actorShadowSource = null; return -1; }
        Vector3f center = new Vector3f((float) sim.clarkX, (float) CharacterShadowPolicy.centerY(sim.clarkY), (float) sim.clarkZ);
        double[] scores = new double[count];
        int previous = -1;
        // Only the uploaded lights are scored, so the returned index matches the shader's arrays.
        for (int i = 0; i < count; i++) {
            World.PointLight light = lights.get(i);
            scores[i] = CharacterShadowPolicy.score(center.distance((float) light.x(), (float) light.y(), (float) light.z()), light.radius(), light.r(), light.g(), light.b(), light.intensity());
            // Finds last frame's light if it is still uploaded, so select can favour it.
            if (light.equals(actorShadowSource)) previous = i;
        }
        int chosen = CharacterShadowPolicy.select(scores, previous);
        actorShadowSource = chosen < 0 ? null : lights.get(chosen);
        if (chosen < 0) return -1;
        Vector3f source = new Vector3f((float) actorShadowSource.x(), (float) actorShadowSource.y(), (float) actorShadowSource.z());
        double distance = source.distance(center);
        Vector3f direction = new Vector3f(center).sub(source).normalize();
        // Perspective from the light toward Clark; up switches to +z when the direction is nearly
        // vertical, where lookAt with a +y up would degenerate.
        Matrix4f lightViewProjection = new Matrix4f().perspective((float) CharacterShadowPolicy.perspectiveFov(distance), 1, (float) CharacterShadowPolicy.near(distance),
                (float) CharacterShadowPolicy.far(distance)).lookAt(source, center, Math.abs(direction.y) > .95f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0));
        // Made once, on first use, with depth comparison on for shadow sampling.
        if (actorShadowMap == 0) {
            actorShadowMap = GL33C.glGenTextures(); actorShadowFbo = GL33C.glGenFramebuffers();
            GL33C.glActiveTexture(GL33C.GL_TEXTURE5); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, actorShadowMap);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT24, ACTOR_SHADOW_SIZE, ACTOR_SHADOW_SIZE, 0, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, (ByteBuffer) null);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_MODE, GL33C.GL_COMPARE_REF_TO_TEXTURE); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_COMPARE_FUNC, GL33C.GL_LEQUAL);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, actorShadowFbo);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, actorShadowMap, 0);
            GL33C.glDrawBuffer(GL33C.GL_NONE); GL33C.glReadBuffer(GL33C.GL_NONE);
            if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Actor shadow target incomplete");
        }
        // Saves the frame's viewport to restore after the shadow pass.
        int[] viewport = new int[4]; GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, actorShadowFbo); GL33C.glViewport(0, 0, ACTOR_SHADOW_SIZE, ACTOR_SHADOW_SIZE); GL33C.glClear(GL33C.GL_DEPTH_BUFFER_BIT);
        // Binds the albedo unit for the cutout test in drawModel.
        GL33C.glUseProgram(actorDepthProgram); matrix(actorDepthProgram, "uVP", lightViewProjection); GL33C.glUniform1i(uniform(actorDepthProgram, "uAlbedo"), 0);
        // In depth mode drawActors draws figures and Clark unculled.
        drawActors(sim, lightViewProjection, eye, actorDepthProgram);
        // Rebinds frame[0] directly, so this must be called while frame[0] is the bound target.
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, frame[0]); GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        // Leaves unit 0 active for the material binds that follow.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE5); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, actorShadowMap); GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glUseProgram(worldProgram); matrix(worldProgram, "uActorShadowVP", lightViewProjection);
        // Fades the shadow out with horizontal distance.
        GL33C.glUniform1f(uniform(worldProgram, "uActorShadowFade"), (float) CharacterShadowPolicy.fade(horizontal));
        return chosen;
    }

    /** A still-life figure at a place: turned by -yaw like Clark, lifted onto a detail floor, 1.65 × its prop scale tall. */
    private ActorDraw figure(World.Prop home, Model model, double x, double y, double z, double yaw) {
        // Lifted onto a detail floor when the built-in world has an overlay.
        double lifted = floorOverlay == null ? y : floorOverlay.height(x, y, z);
        // Turned by -yaw and scaled by the prop's scale before normalization.
        return new ActorDraw(home, model, new Matrix4f().translate((float) x, (float) lifted, (float) z).rotateY((float) -yaw).scale(home.scale())
                .mul(new Matrix4f().set(model.glb.normalization(PROP_HEIGHT))), PROP_HEIGHT * home.scale());
    }

    /**
     * Draws a GLB with its palette: into a shadow face with the depth program (cutout by albedo
     * alpha), or lit with the imported map's or the built-in world's character material.
     */
    private void drawModel(Model model, Matrix4f matrix, int depthProgram) {
        // One draw per GLB batch, each with its own material.
        for (Model.Part part : model.parts) {
            int program;
            if (depthProgram != 0) {
                program = depthProgram; GL33C.glUseProgram(program);
                // Depth pass: a full alpha and the batch's cutoff, so cut-out texels cast no
                // shadow.
                GL33C.glUniform1f(uniform(program, "uAlpha"), 1); GL33C.glUniform1f(uniform(program, "uCutoff"), part.batch.alphaCutoff());
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, part.albedo);
            } else if (scene != null) {
                // Imported map: the scene binds the character material and returns its program.
                program = scene.characterBatch(part.batch, part.albedo, part.normal, part.packed, part.emission);
                // Baked occlusion is switched on only for parts that have it, and off again after
                // the draw.
                GL33C.glUniform1i(uniform(program, "uModelAOEnabled"), part.occlusion != 0 ? 1 : 0);
            } else program = legacyCharacterBatch(part.batch, part.albedo);
            setModel(program, matrix);
            GL33C.glUniform1i(uniform(program, "uAnimated"), 1); GL33C.glUniform1i(uniform(program, "uSkinned"), 1);
            // The same joint palette serves every part of the model.
            GL33C.glUniformMatrix4fv(uniform(program, "uJoints"), false, model.palette);
            GL33C.glBindVertexArray(part.vao); GL33C.glDrawElements(GL33C.GL_TRIANGLES, part.count, GL33C.GL_UNSIGNED_INT, 0L);
            // Counts index triples as triangles.
            drawCalls++; triangles += part.count / 3;
            if (part.occlusion != 0) GL33C.glUniform1i(uniform(program, "uModelAOEnabled"), 0);
        }
    }

    /**
     * A model from backrooms:models/<name>.glb, loaded once with its textures and, when a
     * backrooms:models/<name>.ao cache exists and matches the GLB, its per-vertex occlusion. Null
     * when it cannot load (over 96 joints, unreadable, undecodable image); modelError names it.
     */
    private Model glb(String name) {
        // containsKey returns cached failures as null without retrying.
        if (glbModels.containsKey(name)) return glbModels.get(name);
        Model model = null;
        try {
            byte[] bytes;
            // Read from the game's resource manager.
            try (InputStream input = Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("backrooms", "models/" + name + ".glb"))) { bytes = input.readAllBytes(); }
            GlbModel glb = GlbModel.parse(bytes);
            // Joint palettes are capped at 96 matrices in the shaders.
            if (glb.jointCount() > 96) throw new IOException(glb.jointCount() + " joints, the shaders take 96");
            byte[][] occlusion = null;
            try (InputStream input = Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("backrooms", "models/" + name + ".ao"))) {
                // VertexOcclusion checks the cache against the GLB bytes and per-batch vertex
                // counts.
                occlusion = VertexOcclusion.read(input, new ByteArrayInputStream(bytes), glb.vertexCounts());
            } catch (FileNotFoundException absent) {
                // No cache ships for this model: it is drawn without baked occlusion.
            } catch (IOException invalid) {
                // A bad cache is reported, and the model still loads without occlusion.
                modelError = (modelError.isBlank() ? "" : modelError + "; ") + "occlusion of model " + name + " ignored: " + invalid.getMessage();
            }
            model = new Model(glb);
            model.upload(occlusion, white);
        } catch (IOException | RuntimeException failure) {
            // Frees what upload made before it failed.
            if (model != null) model.close();
            model = null;
            modelError = (modelError.isBlank() ? "" : modelError + "; ") + "model " + name + " skipped: " + failure.getMessage();
        }
        // Cached either way, so each name loads at most once.
        glbModels.put(name, model);
        return model;
    }

    /** Binds a GLB batch's material on the built-in world's program and returns the program. */
    private int legacyCharacterBatch(GlbModel.Batch batch, int albedo) {
        int program = worldProgram;
        GL33C.glUseProgram(program); GL33C.glUniform1i(uniform(program, "uAnimated"), 1);
        // uLayer -1 turns off the material array; uTextured is 0 when no albedo is bound.
        GL33C.glUniform1i(uniform(program, "uLayer"), -1); GL33C.glUniform1i(uniform(program, "uTextured"), albedo == 0 ? 0 : 1);
        GL33C.glUniform1f(uniform(program, "uUvScale"), 1);
        // Tint, cutoff, roughness, metallic and emission come from the batch's glTF factors.
        GL33C.glUniform4fv(uniform(program, "uTint"), batch.baseColor()); GL33C.glUniform1f(uniform(program, "uCutoff"), batch.alphaCutoff());
        GL33C.glUniform1f(uniform(program, "uRoughness"), batch.roughnessFactor()); GL33C.glUniform1f(uniform(program, "uMetallic"), batch.metallicFactor());
        GL33C.glUniform3fv(uniform(program, "uEmissionColor"), batch.emissive());
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, albedo);
        return program;
    }

    /**
     * Material table of the built-in world for voxel, detail and furniture ids: array layer (-1
     * none), tint rgba, emission rgb, metallic and roughness (used without a layer).
     */
    private static float[] material(int id) {
        // Layout: [layer, r, g, b, a, emission r, g, b, metallic, roughness]. Example: WOOD uses
        // layer 3, white tint and roughness .6. Ids not listed fall to layer 4 in light grey.
        return switch (id) {
            case 0 -> new float[]{-1, 1, 1, 1, 1, 0, 0, 0, 0, .8f};
            case World.WALL -> new float[]{0, 1, 1, 1, 1, 0, 0, 0, 0, .8f};
            case World.FLOOR -> new float[]{1, 1, 1, 1, 1, 0, 0, 0, 0, .9f};
            case World.CEILING -> new float[]{2, 1, 1, 1, 1, 0, 0, 0, 0, .9f};
            case World.WOOD, 27 -> new float[]{3, 1, 1, 1, 1, 0, 0, 0, 0, .6f};
            case World.CONCRETE -> new float[]{4, 1, 1, 1, 1, 0, 0, 0, 0, .9f};
            case World.STONE -> new float[]{5, 1, 1, 1, 1, 0, 0, 0, 0, .9f};
            case World.TILE -> new float[]{6, 1, 1, 1, 1, 0, 0, 0, 0, .3f};
            case World.LIGHT -> new float[]{-1, 1, .97f, .88f, 1, 1.6f, 1.5f, 1.25f, 0, .5f};
            case World.RED -> new float[]{0, .8f, .18f, .14f, 1, 0, 0, 0, 0, .8f};
            case World.GLASS -> new float[]{-1, .55f, .7f, .75f, .3f, 0, 0, 0, 0, .05f};
            case World.WATER -> new float[]{-1, .08f, .22f, .25f, .6f, 0, 0, 0, 0, .05f};
            case World.DARK_WOOD -> new float[]{3, .45f, .36f, .3f, 1, 0, 0, 0, 0, .6f};
            case World.GRASS -> new float[]{1, .25f, .5f, .18f, 1, 0, 0, 0, 0, .9f};
            case World.METAL -> new float[]{-1, .56f, .57f, .6f, 1, 0, 0, 0, .7f, .4f};
            case World.GREEN_TILE -> new float[]{6, .5f, .8f, .6f, 1, 0, 0, 0, 0, .3f};
            case 16 -> new float[]{-1, 1, .68f, .23f, 1, 3, 2.04f, .69f, 0, .5f};
            case 17 -> new float[]{-1, .035f, .55f, .1f, 1, .1f, 1.65f, .3f, 0, .5f};
            case 18 -> new float[]{1, .6f, .25f, .18f, 1, 0, 0, 0, 0, .95f};
            case 19 -> new float[]{-1, .78f, .72f, .58f, 1, 0, 0, 0, 0, .6f};
            case 20 -> new float[]{-1, .03f, .03f, .03f, 1, 0, 0, 0, 0, .5f};
            case 21 -> new float[]{-1, .035f, .15f, .8f, 1, .1f, .45f, 2.4f, 0, .5f};
            case 22 -> new float[]{-1, .5f, .018f, .008f, 1, 1.5f, .05f, .02f, 0, .5f};
            case 23 -> new float[]{1, .55f, .12f, .12f, 1, 0, 0, 0, 0, .95f};
            case 24 -> new float[]{3, .7f, .6f, .5f, 1, 0, 0, 0, 0, .6f};
            case 25 -> new float[]{-1, .75f, .55f, .25f, 1, 0, 0, 0, .8f, .35f};
            case 26 -> new float[]{1, .38f, .13f, .5f, 1, 0, 0, 0, 0, .9f};
            case 28 -> new float[]{-1, .7f, .05f, .04f, 1, 0, 0, 0, 0, .5f};
            case 30 -> new float[]{-1, .85f, .84f, .8f, 1, 0, 0, 0, 0, .4f};
            case 32 -> new float[]{-1, .8f, .8f, .82f, 1, 0, 0, 0, .9f, .2f};
            case 33 -> new float[]{7, 1, 1, 1, 1, 0, 0, 0, 0, .5f};
            case 34, 31 -> new float[]{-1, .08f, .08f, .09f, 1, 0, 0, 0, 0, .6f};
            case 37 -> new float[]{3, .85f, .65f, .5f, 1, 0, 0, 0, 0, .6f};
            case 38 -> new float[]{3, .6f, .32f, .22f, 1, 0, 0, 0, 0, .6f};
            default -> new float[]{4, .8f, .8f, .8f, 1, 0, 0, 0, 0, .9f};
        };
    }

    /**
     * Glass and water are drawn in the second pass with blending.
     */
    private static boolean translucent(int id) { return id == World.GLASS || id == World.WATER; }

    private void legacyMaterial(int id, int texture) {
        int program = worldProgram; float[] m = material(id);
        // A texture overrides both the array layer and the tint.
        GL33C.glUniform1i(uniform(program, "uLayer"), texture != 0 ? -1 : (int) m[0]);
        GL33C.glUniform1i(uniform(program, "uTextured"), texture != 0 ? 1 : 0);
        GL33C.glUniform1f(uniform(program, "uUvScale"), 1);
        if (texture != 0) GL33C.glUniform4f(uniform(program, "uTint"), 1, 1, 1, 1);
        else GL33C.glUniform4f(uniform(program, "uTint"), m[1], m[2], m[3], m[4]);
        GL33C.glUniform3f(uniform(program, "uEmissionColor"), m[5], m[6], m[7]);
        GL33C.glUniform1f(uniform(program, "uMetallic"), m[8]); GL33C.glUniform1f(uniform(program, "uRoughness"), m[9]);
        // The cutoff is reset so a plate's .1 does not carry over.
        GL33C.glUniform1f(uniform(program, "uCutoff"), 0);
        // A texture of 0 unbinds unit 0.
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
    }

    /**
     * Faces of every non-air cell that border air, water or glass of another material, grouped by
     * material. UVs are world coordinates on the face plane.
     */
    private void buildChunk(int chunk) {
        // The old mesh is freed first; a chunk with no faces stays null.
        if (chunks[chunk] != null) { chunks[chunk].close(); chunks[chunk] = null; }
        // Example: chunk 10 starts at x 32 (10 % 8 × 16) and z 16 (10 / 8 × 16).
        int x0 = chunk % CHUNKS_X * 16, z0 = chunk / CHUNKS_X * 16;
        Map<Integer, Floats> byMaterial = new LinkedHashMap<>();
        // z stops at world.sizeZ for the last row of chunks.
        for (int y = 0; y < world.sizeY; y++) for (int z = z0; z < Math.min(z0 + 16, world.sizeZ); z++) for (int x = x0; x < x0 + 16; x++) {
            int material = world.get(x, y, z);
            if (material == World.AIR) continue;
            for (int[] face : FACES) {
                int neighbour = world.get(x + face[0], y + face[1], z + face[2]);
                // A face is kept next to air, or next to water or glass of a different material.
                // Example: stone beside water gets a face, water beside water does not.
                if (neighbour == material || (neighbour != World.AIR && neighbour != World.WATER && neighbour != World.GLASS)) continue;
                Floats out = byMaterial.computeIfAbsent(material, ignored -> new Floats());
                // Corners 0, 1, 2 and 0, 2, 3 make the face's two triangles.
                for (int corner : new int[]{0, 1, 2, 0, 2, 3}) {
                    float px = x + face[3 + corner * 3], py = y + face[4 + corner * 3], pz = z + face[5 + corner * 3];
                    // Planar UVs: x faces use (z, -y), y faces use (x, z), z faces use (x, -y).
                    out.add(px, py, pz, face[0], face[1], face[2], face[0] != 0 ? pz : px, face[1] != 0 ? pz : -py);
                }
            }
        }
        Floats all = new Floats(); List<Integer> ranges = new ArrayList<>();
        // Triples of material, first vertex and count, with 8 floats per vertex. Example: 600 and
        // 300 vertices give [m1, 0, 600, m2, 600, 300].
        for (var entry : byMaterial.entrySet()) { ranges.add(entry.getKey()); ranges.add(all.size / 8); ranges.add(entry.getValue().size / 8); all.add(entry.getValue()); }
        if (all.size == 0) return;
        // Keeps the vertices on the CPU for bake.
        Mesh mesh = new Mesh(chunkVertices[chunk] = all.toArray(), 0, 0);
        mesh.ranges = ranges.stream().mapToInt(Integer::intValue).toArray();
        chunks[chunk] = mesh;
    }

    /** Scene details merged per texture, material and 16-cell chunk of their centre; their flat floors lift the actors. */
    private void buildDetails() {
        // first holds the detail whose texture and material stand for each batch.
        Map<String, Floats> batches = new LinkedHashMap<>(); Map<String, SceneDetails.Detail> first = new HashMap<>();
        List<float[]> floors = new ArrayList<>();
        for (SceneDetails.Detail detail : SceneDetails.create(world)) {
            // A cinematic world leaves out details that are hidden at the opening.
            if (world.cinematic && !world.openingDetailVisible(detail.centerX(), detail.centerZ())) continue;
            // Every kept detail counts as floor and occluder, even one whose batch is dropped
            // below.
            floors.add(detail.vertices());
            // Key of texture, material, the 16-cell chunk of the centre and the lightmapped flag.
            // Example: material 5 centred at (20.5, 40) falls in chunk 1,2.
            String key = detail.texture() + "|" + detail.material() + "|" + (int) Math.floor(detail.centerX() / 16) + "," + (int) Math.floor(detail.centerZ() / 16) + "|" + detail.lightmapped();
            batches.computeIfAbsent(key, ignored -> new Floats()).add(detail.vertices());
            first.putIfAbsent(key, detail);
        }
        for (var entry : batches.entrySet()) {
            SceneDetails.Detail detail = first.get(entry.getKey());
            int texture = detail.texture() == null ? 0 : texture(detail.texture());
            // The whole batch is dropped when its texture fails to load.
            if (detail.texture() != null && texture == 0) continue;
            float[] vertices = entry.getValue().toArray();
            Mesh mesh = new Mesh(vertices, detail.material(), texture);
            details.add(mesh);
            // Stores the same array the mesh uploaded, for later rebakes.
            if (detail.lightmapped()) lightmapped.put(mesh, vertices);
        }
        floorOverlay = new FloorOverlay(floors);
        detailOcclusion = new StaticTriangleOcclusion(floors);
    }

    /**
     * Rebuilds the chunks World drained as dirty (a lamp placed or removed marks those it reaches,
     * a voxel edit its own) and bakes the lights into them and into the lightmapped details that a
     * lamp added or removed since the last bake reaches; every chunk and detail when solidity moved.
     * Each refresh moves lightingRefreshRevision and records its time, chunks and detail vertices.
     */
    private void refreshLighting() {
        // Draining empties World's dirty set, so each dirty chunk is rebuilt once.
        Set<Integer> dirty = world.drainDirtyChunks();
        boolean all = world.occlusionRevision != bakedOcclusion;
        // No revision change, no dirty chunk and equal lights means there is nothing to do.
        if (!all && dirty.isEmpty() && world.lights.equals(bakedLights)) return;
        long start = System.nanoTime();
        // The lamps added or removed since the last bake.
        List<World.PointLight> changed = new ArrayList<>(world.lights), removed = new ArrayList<>(bakedLights);
        // Removes lamps present in both lists, once per match, then joins the leftovers. Example:
        // old [A, B] and new [B, C] give [C, A].
        changed.removeIf(removed::remove);
        changed.addAll(removed);
        // Rebuilt before baking, so the baked arrays match the new meshes.
        for (int chunk : dirty) buildChunk(chunk);
        int chunkCount = 0, detailVertices = 0;
        for (int chunk = 0; chunk < CHUNKS; chunk++) {
            // Bakes every chunk after a solidity change, otherwise only the dirty ones.
            if (chunks[chunk] == null || !all && !dirty.contains(chunk)) continue;
            chunks[chunk].light(bake(chunkVertices[chunk])); chunkCount++;
        }
        for (var entry : lightmapped.entrySet()) {
            float[] bounds = entry.getKey().bounds;
            Set<Integer> covered = new HashSet<>();
            // Chunks under the detail's xz bounds, clamped to the grid. Example: x 10 to 40 and z
            // 0 to 5 cover chunks 0, 1 and 2.
            for (int cz = Math.max(0, (int) Math.floor(bounds[2] / 16)); cz <= Math.min(CHUNKS / CHUNKS_X - 1, (int) Math.floor(bounds[5] / 16)); cz++)
                for (int cx = Math.max(0, (int) Math.floor(bounds[0] / 16)); cx <= Math.min(CHUNKS_X - 1, (int) Math.floor(bounds[3] / 16)); cx++) covered.add(cx + cz * CHUNKS_X);
            // A detail is rebaked only when a changed lamp's reach meets its chunks, per
            // World.dirtyIntersects.
            if (!all && changed.stream().noneMatch(light -> world.dirtyIntersects(covered, light.x(), light.z(), light.radius()))) continue;
            entry.getKey().light(bake(entry.getValue())); detailVertices += entry.getKey().count;
        }
        // Recorded after the bake so the next call compares against it.
        bakedOcclusion = world.occlusionRevision; bakedLights = new ArrayList<>(world.lights);
        lightingRefreshRevision++; lastLightingRefreshMs = (System.nanoTime() - start) / 1e6;
        lastLightingChunks = chunkCount; lastLightingDetailVertices = detailVertices;
    }

    /**
     * The world's lights at each vertex of an 8-float stream, as rgb and a forward-light weight of
     * 0 (world.frag). A light adds its linear colour × intensity × falloff² × (N·L + the shader's
     * bounce share) where the vertex faces it within its radius and neither World.lightSegmentBlocked
     * nor the details block the segment from it to the vertex, lifted 2 cm off its surface. Equal
     * vertices (position and normal) are lit once, in parallel.
     */
    private float[] bake(float[] vertices) {
        // Vertices equal in position and normal share one light value; uv is left out of the key,
        // and the first index stands for the group.
        Map<List<Float>, Integer> corners = new HashMap<>();
        int[] corner = new int[vertices.length / 8];
        for (int v = 0; v < corner.length; v++) {
            int i = v * 8, first = v;
            corner[v] = corners.computeIfAbsent(List.of(vertices[i], vertices[i + 1], vertices[i + 2], vertices[i + 3], vertices[i + 4], vertices[i + 5]), key -> first);
        }
        // Four floats per vertex; the fourth is never written and stays 0.
        float[] light = new float[corner.length * 4];
        // Each representative writes only its own four slots, so the parallel tasks share no
        // output.
        corners.values().parallelStream().forEach(v -> {
            int i = v * 8;
            // The length is floored so a zero normal does not divide by zero.
            double length = Math.max(1e-9, Math.sqrt(vertices[i + 3] * vertices[i + 3] + vertices[i + 4] * vertices[i + 4] + vertices[i + 5] * vertices[i + 5]));
            double nx = vertices[i + 3] / length, ny = vertices[i + 4] / length, nz = vertices[i + 5] / length;
            // Lifted 2 cm along the normal so the ray does not start inside its own surface.
            double x = vertices[i] + nx * .02, y = vertices[i + 1] + ny * .02, z = vertices[i + 2] + nz * .02;
            for (World.PointLight lamp : world.lights) {
                double dx = lamp.x() - x, dy = lamp.y() - y, dz = lamp.z() - z, distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double facing = (dx * nx + dy * ny + dz * nz) / distance;
                // !(facing > 0) also rejects the NaN that 0 / 0 gives when the lamp sits on the
                // point.
                if (distance >= lamp.radius() || !(facing > 0) || detailOcclusion.blocked(lamp.x(), lamp.y(), lamp.z(), x, y, z)
                        || world.lightSegmentBlocked(lamp.x(), lamp.y(), lamp.z(), x, y, z)) continue;
                // Example: radius 10, distance 5, intensity 1 and facing 1 give falloff .5 and
                // share .25 × 1.12 = .28.
                double falloff = 1 - distance / lamp.radius(), share = lamp.intensity() * falloff * falloff * (facing + .12);
                // Raising the colour to 2.2 makes it linear before it is summed.
                light[v * 4] += (float) (Math.pow(lamp.r(), 2.2) * share);
                light[v * 4 + 1] += (float) (Math.pow(lamp.g(), 2.2) * share);
                light[v * 4 + 2] += (float) (Math.pow(lamp.b(), 2.2) * share);
            }
        });
        // Copies rgb from each group's representative to every vertex.
        for (int v = 0; v < corner.length; v++) System.arraycopy(light, corner[v] * 4, light, v * 4, 3);
        return light;
    }

    private void addProp(World.Prop prop) {
        // Place and turn; scale is applied after the plate's extra roll.
        Matrix4f model = new Matrix4f().translate((float) prop.x(), (float) prop.y(), (float) prop.z()).rotateY(prop.yaw());
        if (prop.model().equals(CavemanPoster.MODEL) || prop.model().equals(RetailSigns.MODEL)) {
            boolean poster = prop.model().equals(CavemanPoster.MODEL);
            int texture = texture(poster ? POSTER : SIGN);
            // A plate whose texture fails is skipped.
            if (texture == 0) return;
            if (!poster) model.rotateZ(World.SIGN_ROLL);
            // One mesh per plate model, shared by every prop of that name.
            List<Mesh> mesh = models.computeIfAbsent(prop.model(), name -> List.of(new Mesh(poster ? CavemanPosterMesh.vertices() : PrintedSignMesh.vertices(), 0, 0)));
            props.add(new PropDraw(model.scale(prop.scale()), prop.scale(), mesh, null, texture));
        } else if (FurnitureModels.models().containsKey(prop.model())) {
            // Trees get the tree_lod meshes beyond 18 units through PropDraw.meshes.
            boolean tree = prop.model().equals("tree") || prop.model().equals("christmas_tree");
            props.add(new PropDraw(model.scale(prop.scale()), prop.scale(), model(prop.model()), tree ? model("tree_lod") : null, 0));
        }
    }

    private List<Mesh> model(String name) {
        // The name must be a key of FurnitureModels.models().
        return models.computeIfAbsent(name, key -> FurnitureModels.models().get(key).stream().map(part -> new Mesh(part.vertices(), part.material(), 0)).toList());
    }

    /** The raised camcorder, held low right of the view and lifted in as cameraRaise reaches 1. */
    private Matrix4f camcorder(Matrix4f view) {
        // Below .01 the camcorder is not drawn.
        if (cameraRaise < .01f) return null;
        float sway = (float) Math.sin(presentationTime * 1.3) * .004f;
        // The inverted view is camera-to-world, so the offsets are in view space: right .2,
        // forward .42, and down .17 plus up to .35 more while lowered. Example: raise .5 gives y =
        // -.345 + sway.
        return new Matrix4f(view).invertAffine().translate(.2f, -.17f - (1 - cameraRaise) * .35f + sway, -.42f).rotateY(.1f);
    }

    private static Mesh waterMesh(ImportedMapAdditions.Water water) {
        // A flat rectangle at the surface height.
        float y = (float) water.surfaceY(), x0 = (float) water.minX(), x1 = (float) water.maxX(), z0 = (float) water.minZ(), z1 = (float) water.maxZ();
        Floats out = new Floats();
        // Two triangles facing +y, with world x and z as uv.
        for (float[] p : new float[][]{{x0, z0}, {x0, z1}, {x1, z1}, {x0, z0}, {x1, z1}, {x1, z0}}) out.add(p[0], y, p[1], 0, 1, 0, p[0], p[1]);
        return new Mesh(out.toArray(), World.WATER, 0);
    }

    private static Vector3f forward(double yaw, double pitch) {
        // Yaw 0 and pitch 0 give (0, 0, -1); positive pitch points down.
        return new Vector3f((float) (Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (-Math.cos(yaw) * Math.cos(pitch)));
    }

    private void draw(Mesh mesh) { draw(mesh, 0, mesh.count); }

    private void draw(Mesh mesh, int first, int count) {
        // Counts vertex triples as triangles.
        GL33C.glBindVertexArray(mesh.vao); GL33C.glDrawArrays(GL33C.GL_TRIANGLES, first, count);
        drawCalls++; triangles += count / 3;
    }

    private void setModel(int program, Matrix4f model) {
        // Also binds the program, which callers rely on.
        GL33C.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) { GL33C.glUniformMatrix4fv(uniform(program, "uModel"), false, model.get(stack.mallocFloat(16))); }
    }

    /** A game texture from the mod's resources, uploaded unflipped (v runs from the top row); 0 if it cannot load. */
    private int texture(ResourceLocation location) {
        // Failures are cached as 0 too.
        Integer known = textures.get(location);
        if (known != null) return known;
        int id = 0;
        try (InputStream input = Minecraft.m_91087_().m_91098_().m_215595_(location)) {
            id = uploadEncoded(input.readAllBytes());
        } catch (IOException | RuntimeException failure) {
            GL33C.glDeleteTextures(id); id = 0;
            modelError = (modelError.isBlank() ? "" : modelError + "; ") + "texture " + location + " skipped: " + failure.getMessage();
        }
        textures.put(location, id);
        return id;
    }

    /** Decodes a PNG or JPEG with STB and uploads it through uploadRgba. */
    private static int uploadEncoded(byte[] encoded) throws IOException {
        // STB reads from a direct buffer.
        ByteBuffer source = BufferUtils.createByteBuffer(encoded.length).put(encoded).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.mallocInt(1), height = stack.mallocInt(1), channels = stack.mallocInt(1);
            // Forces 4 channels, whatever the file holds.
            ByteBuffer rgba = STBImage.stbi_load_from_memory(source, width, height, channels, 4);
            if (rgba == null) throw new IOException(STBImage.stbi_failure_reason());
            // Frees STB's copy once GL has its own.
            try { return uploadRgba(rgba, width.get(0), height.get(0)); }
            finally { STBImage.stbi_image_free(rgba); }
        }
    }

    /** A mipmapped RGBA8 texture from tightly packed rows, left bound on unit 0. */
    private static int uploadRgba(ByteBuffer data, int width, int height) {
        // Saves the unpack state and clears the pixel buffer, so the data is read from client
        // memory with packed rows; all of it is restored below.
        int alignment = GL33C.glGetInteger(GL33C.GL_UNPACK_ALIGNMENT), rowLength = GL33C.glGetInteger(GL33C.GL_UNPACK_ROW_LENGTH), buffer = GL33C.glGetInteger(GL33C.GL_PIXEL_UNPACK_BUFFER_BINDING);
        GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, 0); GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4); GL33C.glPixelStorei(GL33C.GL_UNPACK_ROW_LENGTH, 0);
        int id = GL33C.glGenTextures();
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
        // Rows go up in file order, so v runs from the top row.
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, width, height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, data);
        GL33C.glGenerateMipmap(GL33C.GL_TEXTURE_2D);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR_MIPMAP_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, alignment); GL33C.glPixelStorei(GL33C.GL_UNPACK_ROW_LENGTH, rowLength); GL33C.glBindBuffer(GL33C.GL_PIXEL_UNPACK_BUFFER, buffer);
        return id;
    }

    /** Creates or resizes an offscreen colour + depth target: {fbo, colour texture, depth renderbuffer, width, height}. */
    private static void target(int[] target, int width, int height) {
        // Nothing to do when the size is unchanged.
        if (target[0] != 0 && target[3] == width && target[4] == height) return;
        // GL names are made once and reused on resize.
        if (target[0] == 0) { target[0] = GL33C.glGenFramebuffers(); target[1] = GL33C.glGenTextures(); target[2] = GL33C.glGenRenderbuffers(); }
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, target[1]);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, width, height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE); GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, target[2]); GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, GL33C.GL_DEPTH_COMPONENT24, width, height);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, target[0]);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, target[1], 0);
        GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_RENDERBUFFER, target[2]);
        // An incomplete target fails at once rather than drawing into nothing.
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Engine frame target incomplete");
        target[3] = width; target[4] = height;
    }

    /**
     * A missing uniform caches -1, which GL ignores on upload.
     */
    private int uniform(int program, String name) { return uniforms.computeIfAbsent(program, ignored -> new HashMap<>()).computeIfAbsent(name, key -> GL33C.glGetUniformLocation(program, key)); }
    private void vector(int program, String name, Vector3f value) { GL33C.glUniform3f(uniform(program, name), value.x, value.y, value.z); }
    private void matrix(int program, String name, Matrix4f value) { GL33C.glUniformMatrix4fv(uniform(program, name), false, value.get(new float[16])); }

    /** Repeated calls do nothing; the imported map itself belongs to the caller. */
    @Override public void close() {
        // The first call sets closed; later calls return here.
        if (closed) return;
        closed = true;
        // The scene is closed, but the map it draws stays with the caller.
        if (scene != null) scene.close();
        if (remotePlayers != null) remotePlayers.close();
        if (materials != null) materials.close();
        for (Mesh chunk : chunks) if (chunk != null) chunk.close();
        details.forEach(Mesh::close); details.clear(); lightmapped.clear();
        models.values().forEach(meshes -> meshes.forEach(Mesh::close)); models.clear(); props.clear();
        waters.values().forEach(Mesh::close); waters.clear();
        floorBird.forEach(Mesh::close); floorBird.clear();
        if (bloodDisc != null) bloodDisc.close();
        for (int texture : textures.values()) GL33C.glDeleteTextures(texture);
        textures.clear();
        glbModels.values().forEach(model -> { if (model != null) model.close(); }); glbModels.clear(); glbProps.clear(); figures.clear(); clark = null;
        GL33C.glDeleteTextures(white);
        // Deleting name 0 is ignored by GL, so an unused reflection target is harmless.
        for (int[] target : new int[][]{frame, reflection}) { GL33C.glDeleteFramebuffers(target[0]); GL33C.glDeleteTextures(target[1]); GL33C.glDeleteRenderbuffers(target[2]); }
        GL33C.glDeleteVertexArrays(emptyVao);
        GL33C.glDeleteProgram(worldProgram); GL33C.glDeleteProgram(overlayProgram); GL33C.glDeleteProgram(waterProgram);
        GL33C.glDeleteProgram(actorDepthProgram); GL33C.glDeleteTextures(actorShadowMap); GL33C.glDeleteFramebuffers(actorShadowFbo);
    }

    /** A placed prop: its model matrix, the meshes (and far meshes for trees) or a textured plate. */
    private record PropDraw(Matrix4f model, float scale, List<Mesh> meshes, List<Mesh> far, int texture) {
        /**
         * Example: at 20 units, above 18, a tree draws its far meshes.
         */
        List<Mesh> meshes(Vector3f eye) { return far != null && eye.distanceSquared(model.m30(), model.m31(), model.m32()) > 18 * 18 ? far : meshes; }
    }

    /** A GLB actor or prop placed for drawing: its home prop (null for Clark), model, model matrix and height for culling. */
    private record ActorDraw(World.Prop home, Model model, Matrix4f matrix, float height) {}

    /** A GLB on the GPU: per batch a stride-64 VAO (attributes 0-4), an int EBO, optional occlusion bytes on attribute 5, and its textures. */
    private static final class Model implements AutoCloseable {
        /**
         * GL names for one batch, its index count and its texture ids, with 0 where absent.
         */
        record Part(GlbModel.Batch batch, int vao, int vbo, int ebo, int occlusion, int count, int albedo, int normal, int packed, int emission) {}

        final GlbModel glb;
        final List<Part> parts = new ArrayList<>();
        /**
         * Indexed by GLB image; 0 until uploaded, so images shared by batches upload once.
         */
        final int[] images;
        /** The pose drawn and sampled by support: the rest pose until Clark's clip writes it. */
        final float[] palette;
        AnimatedSupport support;
        float supportHeight;

        Model(GlbModel glb) {
            // palette(-1, 0) is the rest pose, kept until Clark's clip writes it.
            this.glb = glb; images = new int[glb.imageCount()]; palette = glb.palette(-1, 0);
        }

        /** Uploads the batches and decodes the images they use (4 channels, rows as stored); white stands in for a missing albedo. */
        void upload(byte[][] occlusion, int white) throws IOException {
            for (int index = 0; index < glb.batches().size(); index++) {
                GlbModel.Batch batch = glb.batches().get(index);
                // A missing albedo uses white; missing normal, packed and emission stay 0.
                int albedo = batch.albedo() < 0 ? white : image(batch.albedo()), normal = image(batch.normal()), packed = image(batch.packed()), emission = image(batch.emission());
                byte[] shade = occlusion == null ? null : occlusion[index];
                // An occlusion buffer is made only for non-empty data.
                int vao = GL33C.glGenVertexArrays(), vbo = GL33C.glGenBuffers(), ebo = GL33C.glGenBuffers(), ao = shade != null && shade.length > 0 ? GL33C.glGenBuffers() : 0;
                parts.add(new Part(batch, vao, vbo, ebo, ao, batch.indices().length, albedo, normal, packed, emission));
                GL33C.glBindVertexArray(vao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
                GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, batch.vertices(), GL33C.GL_STATIC_DRAW);
                // Interleaved 64-byte vertices: {attribute, size, offset}.
                int[][] attributes = {{0, 3, 0}, {1, 3, 12}, {2, 2, 24}, {3, 4, 32}, {4, 4, 48}};
                for (int[] attribute : attributes) {
                    GL33C.glEnableVertexAttribArray(attribute[0]);
                    GL33C.glVertexAttribPointer(attribute[0], attribute[1], GL33C.GL_FLOAT, false, 64, attribute[2]);
                }
                if (ao != 0) {
                    GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, ao);
                    GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, BufferUtils.createByteBuffer(shade.length).put(shade).flip(), GL33C.GL_STATIC_DRAW);
                    // One normalized byte per vertex, read as 0 to 1.
                    GL33C.glEnableVertexAttribArray(5); GL33C.glVertexAttribPointer(5, 1, GL33C.GL_UNSIGNED_BYTE, true, 1, 0L);
                }
                // Bound while the VAO is bound, so the VAO records the index buffer.
                GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ebo); GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, batch.indices(), GL33C.GL_STATIC_DRAW);
                GL33C.glBindVertexArray(0);
            }
        }

        private int image(int index) throws IOException {
            if (index < 0) return 0;
            if (images[index] != 0) return images[index];
            // Failures name the image index.
            try { return images[index] = uploadEncoded(glb.image(index)); }
            catch (IOException failure) { throw new IOException("image " + index + ": " + failure.getMessage(), failure); }
        }

        @Override public void close() {
            for (Part part : parts) {
                GL33C.glDeleteVertexArrays(part.vao); GL33C.glDeleteBuffers(part.vbo); GL33C.glDeleteBuffers(part.ebo);
                if (part.occlusion != 0) GL33C.glDeleteBuffers(part.occlusion);
            }
            parts.clear();
            // Unused slots hold 0, which GL ignores.
            GL33C.glDeleteTextures(images);
        }
    }

    /** Triangles of 8-float vertices (position, normal, uv) on attributes 0, 1 and 2, and once light() is called, a baked light on attribute 6. */
    private static final class Mesh implements AutoCloseable {
        /**
         * GL names are made at field initialization, so building a Mesh needs a current context.
         */
        final int vao = GL33C.glGenVertexArrays(), vbo = GL33C.glGenBuffers(), count, material, texture;
        int lightmap;
        /**
         * Inverted so the first vertex sets them.
         */
        final float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        /** For chunks: material, first vertex and vertex count per material. */
        int[] ranges = new int[0];

        Mesh(float[] vertices, int material, int texture) {
            // Eight floats per vertex.
            this.count = vertices.length / 8; this.material = material; this.texture = texture;
            for (int i = 0; i < vertices.length; i += 8) for (int axis = 0; axis < 3; axis++) {
                bounds[axis] = Math.min(bounds[axis], vertices[i + axis]); bounds[axis + 3] = Math.max(bounds[axis + 3], vertices[i + axis]);
            }
            GL33C.glBindVertexArray(vao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vertices, GL33C.GL_STATIC_DRAW);
            for (int i = 0; i < 3; i++) GL33C.glEnableVertexAttribArray(i);
            // 32-byte stride: position, normal, uv.
            GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 32, 0L);
            GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 32, 12L);
            GL33C.glVertexAttribPointer(2, 2, GL33C.GL_FLOAT, false, 32, 24L);
        }

        /** Four floats per vertex (EngineRenderer.bake); without them attribute 6 reads 0, 0, 0, 1: no bake, full forward lights. */
        void light(float[] light) {
            // The buffer is made once and refilled on rebake.
            if (lightmap == 0) lightmap = GL33C.glGenBuffers();
            GL33C.glBindVertexArray(vao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, lightmap);
            GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, light, GL33C.GL_STATIC_DRAW);
            GL33C.glEnableVertexAttribArray(6); GL33C.glVertexAttribPointer(6, 4, GL33C.GL_FLOAT, false, 16, 0L);
        }

        /**
         * A lightmap of 0 is ignored by GL.
         */
        @Override public void close() { GL33C.glDeleteBuffers(vbo); GL33C.glDeleteBuffers(lightmap); GL33C.glDeleteVertexArrays(vao); }
    }

    private static final class Floats {
        float[] data = new float[1024];
        int size;
        void add(float... values) {
            // Grows to double or to the exact need. Example: size 1000 plus 30 over 1024 grows to
            // 2048.
            if (size + values.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + values.length));
            System.arraycopy(values, 0, data, size, values.length); size += values.length;
        }
        void add(Floats other) { add(other.toArray()); }
        /**
         * A trimmed copy, detached from the buffer.
         */
        float[] toArray() { return Arrays.copyOf(data, size); }
    }

    /** The GL state this renderer changes, read on entry and put back on exit for the game's GUI. */
    private static final class GlState {
        final int[] viewport = new int[4];
        final float[] clear = new float[4];
        final int program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM), vao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING),
                arrayBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING), activeTexture = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE),
                drawFramebuffer = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING), readFramebuffer = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING),
                renderbuffer = GL33C.glGetInteger(GL33C.GL_RENDERBUFFER_BINDING), depthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC),
                blendSrcRgb = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB), blendDstRgb = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB),
                blendSrcAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA), blendDstAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
        final boolean blend = GL33C.glIsEnabled(GL33C.GL_BLEND), depthTest = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST), cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE),
                scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST), depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
        /**
         * Units 0 to 5 cover the ones this renderer binds.
         */
        final int[] textures2d = new int[6], arrays = new int[6];

        GlState() {
            GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport); GL33C.glGetFloatv(GL33C.GL_COLOR_CLEAR_VALUE, clear);
            // Each unit is made active to read its bindings; the caller's active unit is restored
            // after.
            for (int unit = 0; unit < 6; unit++) {
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
                textures2d[unit] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D); arrays[unit] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D_ARRAY);
            }
            GL33C.glActiveTexture(activeTexture);
        }

        void restore() {
            // Restores bindings on every unit before putting back the active unit.
            for (int unit = 0; unit < 6; unit++) {
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textures2d[unit]); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D_ARRAY, arrays[unit]);
            }
            GL33C.glActiveTexture(activeTexture);
            GL33C.glUseProgram(program); GL33C.glBindVertexArray(vao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, arrayBuffer);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, drawFramebuffer); GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, renderbuffer);
            GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]); GL33C.glClearColor(clear[0], clear[1], clear[2], clear[3]);
            // The separate form restores RGB and alpha factors that glBlendFunc set as one.
            GL33C.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha); GL33C.glDepthFunc(depthFunc); GL33C.glDepthMask(depthMask);
            enable(GL33C.GL_BLEND, blend); enable(GL33C.GL_DEPTH_TEST, depthTest); enable(GL33C.GL_CULL_FACE, cull); enable(GL33C.GL_SCISSOR_TEST, scissor);
        }

        private static void enable(int capability, boolean on) { if (on) GL33C.glEnable(capability); else GL33C.glDisable(capability); }
    }
}

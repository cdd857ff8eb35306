/*
 * Drives EngineRenderer against real OpenGL in the game's main render target. Frames are checked
 * through the renderer's counters (triangles, drawCalls, the lighting bake fields, the imported
 * loading counts and modelError) and through pixels read back with glReadPixels. Title and
 * opening-film frames use a fixed cinematic camera, while play frames follow the Simulation's
 * pose, the same way the two screens call the renderer. Each test builds its own World, Simulation
 * and renderer in try-with-resources; the one Minecraft instance made in context is shared and
 * closed in release. Several tests compare one frame with a later frame after a single change,
 * such as a voxel edit, a lamp, blood or a fallen bird, so that any difference comes from that
 * change alone.
 */
package com.evtenia.backrooms.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.backrooms.client.EngineConfig;
import com.evtenia.backrooms.engine.FloorBirdFall;
import com.evtenia.backrooms.engine.OpeningCameraPath;
import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.World;
import com.evtenia.backrooms.engine.imported.BundledMapResources;
import com.evtenia.backrooms.engine.imported.ImportedMap;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

/** Needs a display (xvfb-run): every test draws real frames into the game's main render target. */
class EngineRendererTest {
    @TempDir static Path gameDirectory;
    private static Minecraft minecraft;

    /**
     * A single game window at 320 x 180 serves every test, and its main target is where frames are
     * drawn and read.
     */
    @BeforeAll static void context() { minecraft = Minecraft.create(gameDirectory.toFile(), 320, 180); }

    @AfterAll static void release() { minecraft.close(); }

    /** The title backdrop, called as BackroomsTitleScreen calls it. */
    private static void titleFrame(EngineRenderer renderer, Simulation scene, EngineConfig config) {
        // Clears any cinematic Clark, fixes the camera at a set pose and zeroes the presentation
        // values, then renders at time 0 with an eye height of 1.62 and the flashlight off.
        renderer.cinematicClark(null);
        renderer.cinematicCamera(new EngineRenderer.CameraPose(41.8, 2.62, 56.5, 1.1, 0.04, 0.0, 78.0F));
        renderer.presentation(0F, 0F, 0F, 0F, 0F);
        renderer.render(scene, config, 0F, 1.62F, false, 0F, 1F);
    }

    /** A play frame, called as EngineScreen calls it. */
    private static void playFrame(EngineRenderer renderer, Simulation sim, EngineConfig config) {
        // Same order of calls as the title frame, but the cinematic camera is cleared, and time,
        // eye height above the feet, flashlight and damage flash come from the simulation.
        renderer.presentation((float) sim.time, 0F, 0F, 0F, 0F);
        renderer.cinematicCamera(null);
        renderer.render(sim, config, (float) sim.time, (float) (sim.eyeY() - sim.y), sim.flashlight, sim.damageFlash, 1F);
    }

    private static void clearTarget() {
        // Binds the main target for writing and clears colour and depth, so a frame's pixels and
        // depth never mix with those of an earlier frame.
        minecraft.m_91385_().bindWrite(true);
        GL33C.glClearColor(0F, 0F, 0F, 1F); GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
    }

    /** Mean of the red, green and blue bytes of the main target. */
    private static double brightness() {
        int width = minecraft.m_91385_().width, height = minecraft.m_91385_().height;
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL33C.glReadPixels(0, 0, width, height, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        long sum = 0;
        // Every fourth byte (i % 4 == 3) is alpha and is skipped, so the mean covers width *
        // height * 3 colour bytes and lies between 0 and 255.
        for (int i = 0; i < width * height * 4; i++) if (i % 4 != 3) sum += pixels.get(i) & 255;
        return sum / (width * height * 3.0);
    }

    @Test void titleBackdropDrawsTheOpeningSet() throws Exception {
        EngineConfig config = new EngineConfig();
        Simulation scene = Simulation.sharedPlayerBody(World.openingCinematic());
        // Encounters are turned off for the opening-cinematic scene before it is drawn.
        scene.setEncountersEnabled(false);
        try (EngineRenderer renderer = new EngineRenderer(scene.world, config)) {
            clearTarget();
            // Before the frame, the test sets unusual GL state: no program, a viewport offset by
            // (3, 4), blending ONE/ZERO on, depth test and depth writes off, and a new texture on
            // unit 2 with unit 0 active.
            GL33C.glUseProgram(0);
            int width = minecraft.m_91385_().width - 3;
            GL33C.glViewport(3, 4, width, minecraft.m_91385_().height - 4);
            GL33C.glEnable(GL33C.GL_BLEND); GL33C.glBlendFunc(GL33C.GL_ONE, GL33C.GL_ZERO);
            GL33C.glDisable(GL33C.GL_DEPTH_TEST); GL33C.glDepthMask(false);
            int texture = GL33C.glGenTextures();
            GL33C.glActiveTexture(GL33C.GL_TEXTURE2); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            titleFrame(renderer, scene, config);
            // No GL error, an empty modelError, some triangles and a mean above 20 out of 255
            // together show that the set was drawn.
            assertEquals(GL33C.GL_NO_ERROR, GL33C.glGetError());
            assertEquals("", renderer.modelError);
            assertTrue(renderer.triangles > 0, "triangles " + renderer.triangles);
            assertTrue(brightness() > 20, "the frame is dark");
            // The game's GL state is left as it was found.
            int[] viewport = new int[4]; GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
            // viewport[2] is the width and viewport[1] the y offset that were set before the
            // frame.
            assertEquals(width, viewport[2]); assertEquals(4, viewport[1]);
            assertEquals(0, GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM));
            // The main target must still be the bound draw framebuffer after the renderer's own
            // passes.
            assertEquals(minecraft.m_91385_().frameBufferId, GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING));
            assertTrue(GL33C.glIsEnabled(GL33C.GL_BLEND)); assertEquals(GL33C.GL_ONE, GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB));
            assertTrue(!GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST)); assertTrue(!GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK));
            assertEquals(GL33C.GL_TEXTURE0, GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE));
            // Unit 2 is selected only to read its binding, and unit 0 is made active again
            // afterwards.
            GL33C.glActiveTexture(GL33C.GL_TEXTURE2);
            assertEquals(texture, GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D));
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            // Undoes the texture, blending and depth mask this test set, since later tests share
            // the same context.
            GL33C.glDeleteTextures(texture); GL33C.glDisable(GL33C.GL_BLEND); GL33C.glDepthMask(true);
        }
    }

    @Test void builtInWorldDrawsThePlayerView() throws Exception {
        EngineConfig config = new EngineConfig();
        World world = new World();
        Simulation sim = new Simulation(world);
        sim.yaw = 2.5;
        try (EngineRenderer renderer = new EngineRenderer(world, config)) {
            clearTarget();
            playFrame(renderer, sim, config);
            assertEquals(GL33C.GL_NO_ERROR, GL33C.glGetError());
            assertEquals("", renderer.modelError);
            assertTrue(renderer.triangles > 0, "triangles " + renderer.triangles);
            // The bake done at load counts as revision 0, yet it has already baked chunks and
            // detail vertices.
            assertTrue(renderer.lightingRefreshRevision == 0 && renderer.lastLightingChunks > 0 && renderer.lastLightingDetailVertices > 0, "no bake at load");
            // A voxel edit is drawn from the next frame: the chunk is rebuilt, not left stale.
            int before = renderer.triangles;
            // The WOOD voxel goes about two cells ahead along (sin yaw, -cos yaw); at yaw 2.5 that
            // is about (0.60, 0.80), so x + 1.20 and z + 1.60, truncated to ints, at y 1.
            assertTrue(world.set((int) (sim.x + Math.sin(sim.yaw) * 2), 1, (int) (sim.z - Math.cos(sim.yaw) * 2), World.WOOD));
            playFrame(renderer, sim, config);
            assertTrue(renderer.triangles > before, "edited chunk was not rebuilt");
        }
    }

    @Test void bundledMapDrawsOnceItsAssetsAreResident() throws Exception {
        EngineConfig config = new EngineConfig();
        // The bundled map is installed under the temporary directory and opened with 16 MiB (16 *
        // 1024 * 1024) as its second argument; the try block closes it.
        try (ImportedMap map = ImportedMap.openReview(BundledMapResources.install(gameDirectory, false), 16L * 1024L * 1024L)) {
            // The floor bird test builds its world from the same point on the map.
            World world = map.createGameplayWorld(-3.374727172851563, -2.4821393203735354, 3.6030891418457034);
            Simulation sim = new Simulation(world);
            sim.yaw = Math.PI / 2.0;
            // Given the map, the renderer reports importedLoadingGroups and
            // importedLoadingTextures, which the loop below waits to see at zero.
            try (EngineRenderer renderer = new EngineRenderer(world, config, map)) {
                int frames = 0;
                do {
                    clearTarget();
                    playFrame(renderer, sim, config);
                    Thread.sleep(10);
                } while ((renderer.importedLoadingGroups != 0 || renderer.importedLoadingTextures != 0) && ++frames < 500);
                // Fails if 500 frames were not enough to finish loading.
                assertEquals(0, renderer.importedLoadingGroups + renderer.importedLoadingTextures, "still loading");
                // A fresh frame drawn after loading is the one that gets checked.
                clearTarget();
                playFrame(renderer, sim, config);
                assertEquals(GL33C.GL_NO_ERROR, GL33C.glGetError());
                assertEquals("", renderer.modelError);
                assertTrue(renderer.triangles > 0, "triangles " + renderer.triangles);
                assertTrue(brightness() > 20, "the frame is dark");
            }
        }
    }

    @Test void openingSetDrawsClarkWhileTheFilmShowsHim() throws Exception {
        EngineConfig config = new EngineConfig();
        Simulation scene = Simulation.sharedPlayerBody(World.openingCinematic());
        scene.setEncountersEnabled(false);
        // Clark stands at (14, 1, 60) with yaw PI, 10.5 units along z from the camera set at (14,
        // 2.62, 70.5) below.
        scene.clarkX = 14; scene.clarkY = 1; scene.clarkZ = 60; scene.clarkYaw = Math.PI;
        try (EngineRenderer renderer = new EngineRenderer(scene.world, config)) {
            int[] triangles = new int[2];
            // Shot 0 draws with no cinematic Clark and shot 1 with one; nothing else changes, so
            // any extra triangles in shot 1 belong to Clark.
            for (int shot = 0; shot < 2; shot++) {
                // The distant reveal: the camera down the corridor, Clark walking towards it.
                renderer.cinematicClark(shot == 0 ? null : new EngineRenderer.CinematicClark(3, .5F, 2.85F));
                renderer.cinematicCamera(new EngineRenderer.CameraPose(14, 2.62, 70.5, 0, .05, 0, 78F));
                renderer.presentation(0F, 0F, 0F, 0F, 0F);
                renderer.render(scene, config, 0F, 1.62F, false, 0F, 1F);
                triangles[shot] = renderer.triangles;
            }
            assertEquals(GL33C.GL_NO_ERROR, GL33C.glGetError());
            assertEquals("", renderer.modelError);
            assertTrue(triangles[1] > triangles[0], "Clark added no triangles: " + triangles[0] + " then " + triangles[1]);
        }
    }

    @Test void bloodDropsAndMarksInViewAreDrawn() throws Exception {
        EngineConfig config = new EngineConfig();
        World world = new World();
        Simulation sim = new Simulation(world);
        sim.yaw = 2.5; sim.pitch = .5;
        // Horizontal forward vector for this yaw, used to put the drop 1 unit ahead and the mark 3
        // units ahead.
        double forwardX = Math.sin(sim.yaw), forwardZ = -Math.cos(sim.yaw);
        try (EngineRenderer renderer = new EngineRenderer(world, config)) {
            playFrame(renderer, sim, config);
            // Draw calls of the frame without blood, the baseline for the count below.
            int without = renderer.drawCalls;
            Simulation.BloodDrop drop = new Simulation.BloodDrop();
            // The drop hangs 0.4 below the eye, one unit ahead, with size 0.005; pitch 0.5 tilts
            // the view down towards the drop and the mark.
            drop.x = sim.x + forwardX; drop.y = sim.eyeY() - .4; drop.z = sim.z + forwardZ; drop.size = .005;
            sim.blood.add(drop);
            // The mark lies 3 units ahead, 0.0025 above the feet height.
            sim.bloodMarks.add(new Simulation.BloodMark(sim.x + forwardX * 3, sim.y + .0025, sim.z + forwardZ * 3, 0, 1, 0, .05, sim.time + 45));
            playFrame(renderer, sim, config);
            assertEquals(GL33C.GL_NO_ERROR, GL33C.glGetError());
            // The drop and the mark each add exactly one draw call.
            assertEquals(without + 2, renderer.drawCalls);
        }
    }

    @Test void floorBirdLiesAtItsRestingPlaceOnceItHasFallen() throws Exception {
        EngineConfig config = new EngineConfig();
        try (ImportedMap map = ImportedMap.openReview(BundledMapResources.install(gameDirectory, false), 16L * 1024L * 1024L)) {
            World world = map.createGameplayWorld(-3.374727172851563, -2.4821393203735354, 3.6030891418457034);
            Simulation sim = new Simulation(world);
            // Beside the resting place, looking down at it; the bird's place before the fall is out of view overhead.
            sim.x = FloorBirdFall.X + 1.2; sim.y = FloorBirdFall.Y; sim.z = FloorBirdFall.Z; sim.yaw = -Math.PI / 2; sim.pitch = .9;
            try (EngineRenderer renderer = new EngineRenderer(world, config, map)) {
                int frames = 0;
                // Loading is waited for here without pauses, for up to 500 frames.
                do playFrame(renderer, sim, config);
                while ((renderer.importedLoadingGroups != 0 || renderer.importedLoadingTextures != 0) && ++frames < 500);
                playFrame(renderer, sim, config);
                // Triangle count while the bird is still at its first place, which is out of view.
                int waiting = renderer.triangles;
                // A fall that began DURATION before the current time is already over, so the bird
                // is drawn at its resting place.
                sim.floorBird.apply(new FloorBirdFall.State(true, sim.time - FloorBirdFall.DURATION));
                playFrame(renderer, sim, config);
                assertEquals(GL33C.GL_NO_ERROR, GL33C.glGetError());
                assertEquals("", renderer.modelError);
                assertTrue(renderer.triangles > waiting, "no bird on the floor: " + waiting + " then " + renderer.triangles);
            }
        }
    }

    @Test void bakedLightStopsAtWalls() throws Exception {
        EngineConfig config = new EngineConfig();
        World world = new World();
        Simulation sim = new Simulation(world);
        sim.setEncountersEnabled(false);
        try (EngineRenderer renderer = new EngineRenderer(world, config)) {
            // A lamp placed in the ceiling above the spawn room reaches two floor points: (13.5, 16) in
            // its room, and (13.5, 12) north of the wall at z 14.
            int[] open = floorBelowTheEye(renderer, sim, config, 16), behind = floorBelowTheEye(renderer, sim, config, 12);
            // The LIGHT cell goes at (14, 4, 18), and the assertion requires set to return true.
            assertTrue(world.set(14, 4, 18, World.LIGHT));
            // The red of the open floor must rise by more than 5.
            assertTrue(floorBelowTheEye(renderer, sim, config, 16)[0] > open[0] + 5, "the open floor took no light");
            // All three channels behind the wall must be exactly as they were before.
            assertArrayEquals(behind, floorBelowTheEye(renderer, sim, config, 12), "the floor behind the wall took light");
        }
    }

    /** The colour of the floor straight below the eye at (13.5, z), as a play frame draws it. */
    private static int[] floorBelowTheEye(EngineRenderer renderer, Simulation sim, EngineConfig config, double z) {
        // Moves the player to (13.5, 1, z) and sets pitch to PI / 2 so the eye looks straight
        // down; this also overwrites any pose set earlier.
        sim.x = 13.5; sim.y = 1; sim.z = z; sim.pitch = Math.PI / 2;
        clearTarget();
        playFrame(renderer, sim, config);
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        // The centre of the target, in GL pixel coordinates, is the floor below the eye.
        GL33C.glReadPixels(minecraft.m_91385_().width / 2, minecraft.m_91385_().height / 2, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
        return new int[]{pixel.get(0) & 255, pixel.get(1) & 255, pixel.get(2) & 255};
    }

    @Test void aPlacedLampRebakesOnlyTheChunksItReaches() throws Exception {
        EngineConfig config = new EngineConfig();
        World world = new World();
        Simulation sim = new Simulation(world);
        try (EngineRenderer renderer = new EngineRenderer(world, config)) {
            playFrame(renderer, sim, config);
            // Revision and detail vertex count left by the load bake, before any edit.
            long loaded = renderer.lightingRefreshRevision;
            int loadedVertices = renderer.lastLightingDetailVertices;
            // The ceiling cell above the spawn becomes a lamp; solidity stays, so only the four
            // chunks within its radius of 9 are baked again.
            assertTrue(world.set(14, 4, 18, World.LIGHT));
            playFrame(renderer, sim, config);
            // The single edit produces exactly one more bake revision.
            assertEquals(loaded + 1, renderer.lightingRefreshRevision);
            assertEquals(4, renderer.lastLightingChunks);
            // Baking only part of the world gives more than zero detail vertices but fewer than
            // the full load bake.
            assertTrue(renderer.lastLightingDetailVertices > 0 && renderer.lastLightingDetailVertices < loadedVertices, "detail vertices " + renderer.lastLightingDetailVertices);
            playFrame(renderer, sim, config);
            // A third frame with nothing changed must not bake again.
            assertEquals(loaded + 1, renderer.lightingRefreshRevision, "an unchanged world was baked again");
        }
    }

    /** A frame of the opening film in the start command's 854x480 window at Very low quality, with thin prop triangles in view. */
    @Test void openingFilmFrameRendersPromptly() throws Exception {
        EngineConfig config = new EngineConfig();
        // Quality 0 is the Very low setting.
        config.quality = 0;
        Simulation scene = Simulation.sharedPlayerBody(World.openingCinematic());
        scene.setEncountersEnabled(false);
        try (EngineRenderer renderer = new EngineRenderer(scene.world, config)) {
            // Camera pose that the opening path gives at that fixed time.
            OpeningCameraPath.Pose pose = OpeningCameraPath.at(184.62155310899988);
            // The lens ArrivalCinematic widens from the film's 4:3 to the window's 16:9.
            float fov = (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(pose.horizontalFov()) / 2) * 854 / 480 * .75));
            renderer.cinematicCamera(new EngineRenderer.CameraPose(pose.x(), pose.y(), pose.z(), pose.yaw(), pose.pitch(), pose.roll(), fov));
            renderer.presentation(0F, 0F, 0F, 0F, 0F);
            clearTarget();
            // The viewport is set to the 854 x 480 window the frame is timed in.
            GL33C.glViewport(0, 0, 854, 480);
            long start = System.nanoTime();
            renderer.render(scene, config, 0F, 1.62F, false, 0F, 1F);
            // glFinish blocks until the GPU has completed the frame, so the time measured covers
            // the drawing and not just the queued calls.
            GL33C.glFinish();
            double seconds = (System.nanoTime() - start) / 1e9;
            // llvmpipe took 4 to 17 s for this frame while the material arrays asked for anisotropic filtering, 0.04 to 0.5 s without.
            assertTrue(seconds < 2, "frame took " + seconds + " s");
        }
    }
}

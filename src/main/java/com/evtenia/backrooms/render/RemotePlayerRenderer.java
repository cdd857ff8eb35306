/*
 * Draws other players from shared-session snapshots as boxed skin models; prepare must run before
 * render each frame. prepare copies both snapshots and the blend factor from the Simulation and
 * keeps a Skin for every present non-local player. render interpolates each player between
 * snapshots, culls by horizontal distance, builds pose matrices, and draws each part through part,
 * which caches vertex arrays per shape and uModel locations per program.
 */
package com.evtenia.backrooms.render;

import com.evtenia.backrooms.engine.Simulation;
import com.evtenia.backrooms.engine.net.SharedSessionSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class RemotePlayerRenderer implements AutoCloseable {
    private final Map<UUID, Skin> skins = new HashMap<>();
    private final Map<Integer, PartMesh> meshes = new HashMap<>();
    private final Map<Integer, Integer> modelUniforms = new HashMap<>();
    private SharedSessionSnapshot current;
    private SharedSessionSnapshot previous;
    private UUID local;
    private double blend;
    private long skinCheckAt;
    int draws;
    int triangles;

    void prepare(Simulation simulation) {
        current = simulation.remoteSnapshot();
        previous = simulation.remotePreviousSnapshot();
        blend = simulation.remoteBlend();
        Minecraft minecraft = Minecraft.m_91087_();
        local = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
        if (current == null) { skins.clear(); return; }
        Set<UUID> present = new HashSet<>();
        // The local player is left out of present, so its skin is dropped and it is never drawn.
        for (var player : current.players()) if (!player.id().equals(local)) present.add(player.id());
        skins.keySet().retainAll(present);
        long now = System.nanoTime();
        // Skins are re-resolved at most once per second
        boolean refresh = now >= skinCheckAt;
        if (refresh) skinCheckAt = now + 1_000_000_000L;
        for (UUID id : present) {
            // Between refreshes only newly present players are looked up; on a refresh every
            // present player is resolved again, so a changed skin appears within about a second.
            if (!refresh && skins.containsKey(id)) continue;
            PlayerInfo info = minecraft.m_91403_() == null ? null : minecraft.m_91403_().m_104949_(id);
            ResourceLocation texture = info == null ? DefaultPlayerSkin.m_118627_(id) : info.m_105337_();
            boolean slim = "slim".equals(info == null ? DefaultPlayerSkin.m_118629_(id) : info.m_105336_());
            // This integer is later bound as a GL_TEXTURE_2D in depth passes and passed to
            // scene.playerSkin otherwise.
            int native_ = minecraft.m_91097_().m_118506_(texture).m_117963_();
            skins.put(id, new Skin(texture, native_, slim));
        }
    }

    void render(ImportedSceneRenderer scene, int depthProgram, Vector3f eye, float range) {
        triangles = 0; draws = 0; if (current == null) return;
        for (var snapshotPlayer : current.players()) {
            Skin skin = skins.get(snapshotPlayer.id()); if (skin == null || snapshotPlayer.id().equals(local)) continue;
            // A player missing from the previous snapshot uses its current state as old, so it
            // appears in place without interpolating.
            var old = previous == null ? null : previous.player(snapshotPlayer.id()); if (old == null) old = snapshotPlayer;
            // Large jumps snap instead of interpolating
            double alpha = blend; if (Math.hypot(snapshotPlayer.x() - old.x(), snapshotPlayer.z() - old.z()) > 2 || Math.abs(snapshotPlayer.y() - old.y()) > 2) alpha = 1;
            double x = mix(old.x(), snapshotPlayer.x(), alpha), y = mix(old.y(), snapshotPlayer.y(), alpha), z = mix(old.z(), snapshotPlayer.z(), alpha);
            if ((x - eye.x) * (x - eye.x) + (z - eye.z) * (z - eye.z) > range * range) continue;
            // atan2(sin d, cos d) wraps the yaw change into (-π, π], so turning across the wrap
            // takes the short way: old 3.0 and new -3.0 give d ≈ 0.283, and alpha 0.5 yields about
            // 3.142 rather than 0.
            double yaw = old.yaw() + Math.atan2(Math.sin(snapshotPlayer.yaw() - old.yaw()), Math.cos(snapshotPlayer.yaw() - old.yaw())) * alpha;
            double pitch = mix(old.pitch(), snapshotPlayer.pitch(), alpha), travel = mix(old.travel(), snapshotPlayer.travel(), alpha);
            double speed = Math.hypot(snapshotPlayer.vx(), snapshotPlayer.vz());
            // Amplitude is horizontal speed × .16 capped at .72, taken from the current snapshot's
            // velocity: speed 3 gives .48, and speed 4.5 or more reaches the cap.
            float swing = (float) (Math.sin(travel * 5.1) * Math.min(.72, speed * .16)); if (!snapshotPlayer.onGround() || snapshotPlayer.health() <= 0) swing = 0;
            Matrix4f root = new Matrix4f().translation((float) x, (float) y, (float) z).rotateY((float) -yaw);
            // Crouching lowers the hip to .675 × cos(1.3) ≈ .18, the height left when a .675 span
            // tilts by 1.3 rad, the angle the legs get through knee.
            float legTop = .675f, bodyLean = 0f; if (snapshotPlayer.crouching()) { legTop = (float) (.675 * Math.cos(1.3)); bodyLean = 1.2f; }
            // A dead player is raised .23 and turned a quarter turn about X, laying the whole
            // model flat.
            if (snapshotPlayer.health() <= 0) root.translate(0, .23f, 0).rotateX(-1.5707964f);
            int program = depthProgram == 0 ? scene.playerSkin(skin.native_) : depthProgram;
            // For a depth pass this method selects the given program and sets its uniforms and
            // unit-0 skin itself for every player; otherwise scene.playerSkin supplies the
            // program.
            if (depthProgram != 0) { GL33C.glUseProgram(program); GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "uAnimated"), 1);
                GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "uSkinned"), 0); GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "uAlpha"), 1);
                GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "uCutoff"), .1f); GL33C.glActiveTexture(GL33C.GL_TEXTURE0); GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, skin.native_);
            }
            Matrix4f body = new Matrix4f(root).translate(0, legTop, 0).rotateX(bodyLean).translate(0, .675f, 0);
            for (boolean outer : new boolean[]{false, true}) {
                part(program, skin.slim, outer, PlayerSkinGeometry.Part.BODY, body);
                // Subtracting bodyLean cancels the body's lean, so the head's net tilt is -pitch
                // whether crouching or not.
                if (!snapshotPlayer.headDetached()) part(program, skin.slim, outer, PlayerSkinGeometry.Part.HEAD, new Matrix4f(body).rotateX((float) -pitch - bodyLean).translate(0, .45f, 0));
                // Shoulder offset: 6 × .05625 = .3375 for classic skins, 5.5 × .05625 ≈ .309 for
                // slim.
                float arm = (4f + (skin.slim ? 1.5f : 2f)) * .05625f;
                part(program, skin.slim, outer, PlayerSkinGeometry.Part.RIGHT_ARM, new Matrix4f(body).translate(-arm, -.045f, 0).rotateX(-swing));
                part(program, skin.slim, outer, PlayerSkinGeometry.Part.LEFT_ARM, new Matrix4f(body).translate(arm, -.045f, 0).rotateX(swing));
                float knee = snapshotPlayer.crouching() ? -1.3f : 0f;
                part(program, skin.slim, outer, PlayerSkinGeometry.Part.RIGHT_LEG, new Matrix4f(root).translate(-.1125f, legTop, 0).rotateX(swing + knee));
                part(program, skin.slim, outer, PlayerSkinGeometry.Part.LEFT_LEG, new Matrix4f(root).translate(.1125f, legTop, 0).rotateX(-swing + knee));
            }
        }
    }

    private void part(int program, boolean slim, boolean outer, PlayerSkinGeometry.Part part, Matrix4f model) {
        // Four slots per part ordinal, plus 2 for slim and 1 for outer, so each combination gets
        // its own key: ordinal 2, slim and outer gives 11.
        int key = part.ordinal() * 4 + (slim ? 2 : 0) + (outer ? 1 : 0);
        PartMesh mesh = meshes.computeIfAbsent(key, ignored -> new PartMesh(PlayerSkinGeometry.vertices(part, slim, outer)));
        int location = modelUniforms.computeIfAbsent(program, p -> GL33C.glGetUniformLocation(p, "uModel")); try (MemoryStack stack = MemoryStack.stackPush()) { GL33C.glUniformMatrix4fv(location, false, model.get(stack.mallocFloat(16))); }
        GL33C.glBindVertexArray(mesh.vao); GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 36); draws++; triangles += 12;
    }
    private static double mix(double a, double b, double t) { return a + (b - a) * t; }
    @Override public void close() { meshes.values().forEach(PartMesh::close); meshes.clear(); skins.clear(); modelUniforms.clear(); }

    private record Skin(ResourceLocation resource, int native_, boolean slim) {}
    private static final class PartMesh implements AutoCloseable { final int vao = GL33C.glGenVertexArrays(), vbo = GL33C.glGenBuffers();
        /**
         * Each vertex is 8 floats (32 bytes): three at attribute 0, three at 1 and two at 2, at
         * byte offsets 0, 12 and 24.
         */
        PartMesh(float[] vertices) { GL33C.glBindVertexArray(vao); GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo); GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vertices, GL33C.GL_STATIC_DRAW);
            for (int i = 0; i < 3; i++) GL33C.glEnableVertexAttribArray(i); GL33C.glVertexAttribPointer(0, 3, GL33C.GL_FLOAT, false, 32, 0L); GL33C.glVertexAttribPointer(1, 3, GL33C.GL_FLOAT, false, 32, 12L); GL33C.glVertexAttribPointer(2, 2, GL33C.GL_FLOAT, false, 32, 24L); }
        @Override public void close() { GL33C.glDeleteBuffers(vbo); GL33C.glDeleteVertexArrays(vao); } }
}

// Stand-in for Minecraft 1.20.1's LocalPlayer: the player this client controls.
// Each client tick (m_8119_) it follows the server's latest teleport (a new dimension gets a new
// ClientLevel), then walks by its Input (f_108618_: WASD impulses, jump), turned by its yaw, with
// gravity and box collision against the level's blocks, and reports where it is to the server.
// f_19794_ (noPhysics) freezes it in place. m_19884_ turns it by mouse motion; pick() finds the block
// under the crosshair for a click.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LocalPlayer extends Player {
    private static final double WALK = 0.2158, GRAVITY = 0.08, DRAG = 0.98, JUMP = 0.42, EPSILON = 1.0E-7, REACH = 5.0;

    /** input */
    public Input f_108618_ = new Input();
    private long seenTeleport = -1L;

    /**
     * A crosshair target: another player (entity, block and front null), or the block hit and the free
     * position in front of the face that was hit.
     */
    public record Target(BlockPos block, BlockPos front, Player entity) {}

    public LocalPlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
    }

    /** tick */
    @Override public void m_8119_() {
        super.m_8119_();
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = minecraft.m_91403_();
        if (connection == null) return;
        ServerPlayer.Teleport teleport = connection.teleport();
        if (teleport != null && teleport.id() != seenTeleport) {
            seenTeleport = teleport.id();
            if (!m_9236_().m_46472_().equals(teleport.level().m_46472_())) {
                ClientLevel level = new ClientLevel(connection, teleport.level());
                m_284535_(level);
                minecraft.f_91073_ = level;
            }
            m_7678_(teleport.x(), teleport.y(), teleport.z(), teleport.yaw(), teleport.pitch());
            m_20334_(0, 0, 0);
        }
        if (!f_19794_) {
            double vy = m_20184_().f_82480_;
            if (m_20096_() && f_108618_.jumping) vy = JUMP;
            double yaw = Math.toRadians(m_146908_());
            double forward = f_108618_.f_108567_ * WALK, strafe = f_108618_.f_108566_ * WALK;
            double movedY = move(-Math.sin(yaw) * forward + Math.cos(yaw) * strafe, vy, Math.cos(yaw) * forward + Math.sin(yaw) * strafe);
            vy = movedY != vy ? 0 : vy;
            m_20334_(0, (vy - GRAVITY) * DRAG, 0);
        }
        connection.sendMove(seenTeleport, m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_(), m_20096_());
    }

    /** Moves by the collision-clipped motion; returns the vertical part actually moved. */
    private double move(double dx, double dy, double dz) {
        AABB box = m_20191_();
        List<AABB> solids = new ArrayList<>();
        for (VoxelShape shape : m_9236_().m_186434_(this, box.m_82363_(dx, dy, dz))) solids.addAll(shape.m_83299_());
        double wantY = dy;
        dy = clip(solids, box, 1, dy);
        box = box.m_82386_(0, dy, 0);
        dx = clip(solids, box, 0, dx);
        box = box.m_82386_(dx, 0, 0);
        dz = clip(solids, box, 2, dz);
        m_6853_(wantY < 0 && dy != wantY);
        m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
        return dy;
    }

    /** How far the box may move along the axis (0 x, 1 y, 2 z) before touching one of the solids. */
    private static double clip(List<AABB> solids, AABB box, int axis, double d) {
        if (d == 0) return 0;
        for (AABB s : solids) {
            double[] lo = {s.f_82288_, s.f_82289_, s.f_82290_}, hi = {s.f_82291_, s.f_82292_, s.f_82293_};
            double[] blo = {box.f_82288_, box.f_82289_, box.f_82290_}, bhi = {box.f_82291_, box.f_82292_, box.f_82293_};
            boolean across = true;
            for (int a = 0; a < 3; a++) if (a != axis && (hi[a] <= blo[a] + EPSILON || lo[a] >= bhi[a] - EPSILON)) across = false;
            if (!across) continue;
            if (d > 0 && lo[axis] >= bhi[axis] - EPSILON) d = Math.min(d, lo[axis] - bhi[axis]);
            else if (d < 0 && hi[axis] <= blo[axis] + EPSILON) d = Math.max(d, hi[axis] - blo[axis]);
        }
        return d;
    }

    /** turn: mouse motion in pixels, 0.15 degrees each (the game's default sensitivity). */
    public void m_19884_(double dx, double dy) {
        m_146922_(m_146908_() + (float) dx * 0.15f);
        m_146926_(Math.max(-90f, Math.min(90f, m_146909_() + (float) dy * 0.15f)));
    }

    /** The player or block under the crosshair within reach, or null. */
    public Target pick() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        List<? extends Player> others = connection == null ? List.of() : connection.others();
        double yaw = Math.toRadians(m_146908_()), pitch = Math.toRadians(m_146909_());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        double ex = m_20185_(), ey = m_20188_(), ez = m_20189_();
        BlockPos last = BlockPos.m_274561_(ex, ey, ez);
        for (double t = 0; t <= REACH; t += 0.02) {
            double x = ex + dx * t, y = ey + dy * t, z = ez + dz * t;
            for (Player other : others) if (other.m_20191_().m_82393_(x, y, z)) return new Target(null, null, other);
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (pos.equals(last)) continue;
            if (!m_9236_().m_8055_(pos).m_60795_()) return new Target(pos, last, null);
            last = pos;
        }
        return null;
    }
}

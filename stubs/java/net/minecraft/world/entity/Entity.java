// Stand-in for Minecraft 1.20.1's Entity: position, rotation, motion and the flags the mod reads.
// Movement itself is done by whoever owns the entity (the client stand-in walks its player).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private volatile double x, y, z;
    private volatile float yRot, xRot;
    /** xo, yo, zo: the position at the start of the tick */
    public double f_19854_, f_19855_, f_19856_;
    /** yRotO, xRotO */
    public float f_19859_, f_19860_;
    /** noPhysics */
    public boolean f_19794_;
    /** fallDistance */
    public float f_19789_;
    /** tickCount */
    public int f_19797_;
    private volatile Vec3 deltaMovement = Vec3.f_82478_;
    private volatile boolean onGround;
    private boolean invulnerable;
    protected float width = 0.6f, height = 1.8f;

    protected Entity(Level level) { this.level = level; }

    /** level */
    public Level m_9236_() { return level; }
    /** setLevel */
    protected void m_284535_(Level level) { this.level = level; }

    /** getX / getY / getZ */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    /** getEyeY */
    public double m_20188_() { return y + height * 0.85; }
    /** setPos(x, y, z) */
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** position */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    /** getBoundingBox: width x height, centred on x/z, standing on y. */
    public AABB m_20191_() { double w = width / 2.0; return new AABB(x - w, y, z - w, x + w, y + height, z + w); }

    /** getYRot / setYRot / getXRot / setXRot */
    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    /** moveTo(x, y, z, yaw, pitch) */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z); yRot = yaw; xRot = pitch; f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19859_ = yaw; f_19860_ = pitch;
    }

    /** getUUID / setUUID */
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    /** isAlive: nothing removes an entity here. */
    public boolean m_6084_() { return true; }
    /** isSpectator */
    public boolean m_5833_() { return false; }
    /** isPassenger / stopRiding: nothing rides here. */
    public boolean m_20159_() { return false; }
    public void m_8127_() {}

    /** onGround / setOnGround */
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    /** isInWater / isInLava: a liquid block overlaps the body */
    public boolean m_20072_() { return touching("water"); }
    public boolean m_20077_() { return touching("lava"); }
    private boolean touching(String liquid) {
        if (level == null) return false;
        AABB box = m_20191_().m_82406_(0.001);
        for (BlockPos pos : BlockPos.m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.floor(box.f_82291_), (int) Math.floor(box.f_82292_), (int) Math.floor(box.f_82293_))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_().isLiquid() && state.m_60734_().toString().endsWith(liquid)) return true;
        }
        return false;
    }
    /** isOnFire: nothing burns here. */
    public boolean m_6060_() { return false; }

    /** getDeltaMovement / setDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** setInvulnerable / isInvulnerable */
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_20147_() { return invulnerable; }

    /** setSprinting: the stand-in keeps no sprint state. */
    public void m_6858_(boolean sprinting) {}

    /** tick: remembers the previous position and rotation, as the game does at the start of a tick. */
    public void m_8119_() {
        f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19859_ = yRot; f_19860_ = xRot; f_19797_++;
    }
}

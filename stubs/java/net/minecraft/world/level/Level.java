// Stand-in for Minecraft 1.20.1's Level: a block world kept as a map of block states per position
// (ConcurrentHashMap, so the client may read while the server writes), over an optional flat floor
// (bedrock at the bottom, stone, then a grass top layer at floorTop). A subclass may be built without
// a server (the client's level).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    /** OVERWORLD / NETHER / END */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    private static final int MIN_Y = -64, MAX_Y = 320;

    private final ResourceKey<Level> dimension;
    /** isClientSide */
    public final boolean f_46443_;
    /** Explicitly set states, by BlockPos.asLong; they override the floor. */
    protected final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    /** The y of the floor's top layer; Integer.MIN_VALUE for no floor (a void world). */
    protected final int floorTop;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int floorTop) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.floorTop = floorTop;
    }

    /** The y of the floor's top layer (Integer.MIN_VALUE: none) and the explicitly set states. */
    public int floorTop() { return floorTop; }
    public Map<Long, BlockState> changedBlocks() { return java.util.Collections.unmodifiableMap(blocks); }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }
    /** getServer: null on the client. */
    public MinecraftServer m_7654_() { return null; }
    /** players */
    public List<? extends Player> m_6907_() { return List.of(); }

    private BlockState floor(int y) {
        if (y > floorTop || y < MIN_Y) return Blocks.f_50016_.m_49966_();
        return y == MIN_Y ? Blocks.f_50752_.m_49966_() : y == floorTop ? Blocks.f_50440_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    /** getBlockState */
    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        return state != null ? state : floor(pos.m_123342_());
    }

    /** setBlock(pos, state, flags): false outside the build height. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int y = pos.m_123342_();
        if (y < MIN_Y || y >= MAX_Y) return false;
        if (state == floor(y)) blocks.remove(pos.m_121878_()); else blocks.put(pos.m_121878_(), state);
        return true;
    }
    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean moved) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    private static Iterable<BlockPos> around(AABB box) {
        return BlockPos.m_121976_((int) Math.floor(box.f_82288_) - 1, (int) Math.floor(box.f_82289_) - 1, (int) Math.floor(box.f_82290_) - 1,
                (int) Math.floor(box.f_82291_) + 1, (int) Math.floor(box.f_82292_) + 1, (int) Math.floor(box.f_82293_) + 1);
    }

    /**
     * getBlockCollisions: the block collision shapes (moved into place) that overlap the box by more
     * than the collision epsilon (1.0E-7), so a body resting against a face does not collide with it.
     */
    public List<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        box = box.m_82406_(1.0E-7);
        for (BlockPos pos : around(box)) {
            VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
            for (AABB local : shape.m_83299_()) {
                AABB moved = local.m_82338_(pos);
                if (moved.m_82381_(box)) { shapes.add(net.minecraft.world.phys.shapes.Shapes.m_83064_(moved)); }
            }
        }
        return shapes;
    }

    /** noCollision(entity, box): no block collision overlaps the box. */
    public boolean m_45756_(Entity entity, AABB box) { return m_186434_(entity, box).isEmpty(); }

    /** containsAnyLiquid */
    public boolean m_46855_(AABB box) {
        for (BlockPos pos : around(box)) {
            if (m_8055_(pos).m_60734_().isLiquid() && new AABB(pos).m_82381_(box)) return true;
        }
        return false;
    }

    /** getHeight(type, x, z): one above the highest non-air block in the column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = floorTop == Integer.MIN_VALUE ? MIN_Y - 1 : floorTop;
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            long packed = e.getKey();
            if (BlockPos.m_121983_(packed) != x || BlockPos.m_121989_(packed) != z) continue;
            int y = BlockPos.m_122008_(packed);
            if (!e.getValue().m_60795_()) top = Math.max(top, y);
        }
        while (top >= MIN_Y && m_8055_(new BlockPos(x, top, z)).m_60795_()) top--;
        return top + 1;
    }

    /** getSharedSpawnPos: above the floor at the origin. */
    public BlockPos m_220360_() {
        return new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
    }
}

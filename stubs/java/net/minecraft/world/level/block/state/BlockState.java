// Stand-in for Minecraft 1.20.1's BlockState: one state per block (no properties in the stand-in).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    /** getBlock / is(Block) */
    public Block m_60734_() { return block; }
    public boolean m_60713_(Block other) { return block == other; }
    /** isAir */
    public boolean m_60795_() { return block == Blocks.f_50016_; }
    /** getCollisionShape(getter, pos) / getCollisionShape(getter, pos, context) */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.isSolid() ? Shapes.m_83144_() : Shapes.m_83040_(); }
    /**
     * Ignores the context, unlike Minecraft, where a block such as scaffolding can give a
     * different shape depending on the context.
     */
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) { return m_60812_(level, pos); }

    @Override public String toString() { return block.toString(); }
}

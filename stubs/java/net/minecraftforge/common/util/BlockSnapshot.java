// Stand-in for Forge 47's BlockSnapshot: a block state captured at a position (before a change).
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState replaced;

    private BlockSnapshot(Level level, BlockPos pos, BlockState replaced) { this.level = level; this.pos = pos.m_7949_(); this.replaced = replaced; }

    /** Captures the current state at pos. */
    public static BlockSnapshot create(Level level, BlockPos pos) { return new BlockSnapshot(level, pos, level.m_8055_(pos)); }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }

    /** Puts the captured state back. */
    public boolean restore() { return level.m_7731_(pos, replaced, 3); }
}

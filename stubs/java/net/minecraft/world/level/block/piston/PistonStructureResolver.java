// Stand-in for Minecraft 1.20.1's PistonStructureResolver: finds the line of solid blocks a piston
// pushes (at most 12; air ends the line; the stand-in has no destroyable blocks).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PistonStructureResolver {
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? facing : facing.m_122424_();
        this.start = extending ? pistonPos.m_121945_(facing) : pistonPos.m_5484_(facing, 2);
    }

    /** resolve: whether the move is possible (no more than 12 blocks, nothing unmovable). */
    public boolean m_60422_() {
        toPush.clear(); toDestroy.clear();
        BlockPos pos = start;
        while (true) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60734_().isLiquid()) return true;
            if (state.m_60713_(Blocks.f_50752_)) return false;
            if (toPush.size() >= 12) return false;
            toPush.add(pos);
            pos = pos.m_121945_(pushDirection);
        }
    }

    /** getToPush / getToDestroy / getPushDirection */
    public List<BlockPos> m_60436_() { return toPush; }
    public List<BlockPos> m_60437_() { return toDestroy; }
    public Direction m_155942_() { return pushDirection; }
}

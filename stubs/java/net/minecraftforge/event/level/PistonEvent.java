// Stand-in for Forge 47's PistonEvent.Pre: posted before a piston moves blocks; cancelable.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
    public enum PistonMoveType { EXTEND, RETRACT }

    private final Direction direction;
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos);
        this.direction = direction; this.moveType = moveType;
    }

    /** The position in front of the piston face. */
    public BlockPos getFaceOffsetPos() { return getPos().m_121945_(direction); }

    /** A resolver for the blocks this move touches. */
    public PistonStructureResolver getStructureHelper() {
        return new PistonStructureResolver(getLevel(), getPos(), direction, moveType == PistonMoveType.EXTEND);
    }

    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }
}

// Stand-in for Forge 47's ExplosionEvent.Detonate: posted with the blocks an explosion is about to
// destroy.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;

    public ExplosionEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;

        /**
         * Drops the entity list, which Forge's Detonate keeps for getAffectedEntities.
         */
        public Detonate(Level level, List<BlockPos> blocks, List<Entity> entities) { super(level); this.blocks = blocks; }

        public List<BlockPos> getAffectedBlocks() { return blocks; }
    }
}

// Stand-in for Forge 47's PlayerInteractEvent: a player clicking a block (cancelable).
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerInteractEvent extends PlayerEvent {
    protected PlayerInteractEvent(Player player) { super(player); }

    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        /**
         * Ignores pos and face, which Forge's event keeps for getPos and getFace.
         */
        public RightClickBlock(Player player, BlockPos pos, Direction face) { super(player); }
    }

    @Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(Player player, BlockPos pos, Direction face) { super(player); }
    }
}

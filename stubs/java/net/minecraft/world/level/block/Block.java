// Stand-in for Minecraft 1.20.1's Block: a block type with one state; it is either a full solid
// cube, passable (air, plants) or a liquid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean solid, liquid;
    private final BlockState defaultState;

    public Block(String name, boolean solid, boolean liquid) {
        this.name = name; this.solid = solid; this.liquid = liquid;
        defaultState = new BlockState(this);
    }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    public boolean isSolid() { return solid; }
    public boolean isLiquid() { return liquid; }

    @Override public String toString() { return "Block{minecraft:" + name + "}"; }
}

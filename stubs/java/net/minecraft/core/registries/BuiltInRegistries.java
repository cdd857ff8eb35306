// Stand-in for Minecraft 1.20.1's BuiltInRegistries: the block registry, filled by Blocks.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new MappedRegistry<>() {
        // Only lookups, not iteration, first fill the registry through Blocks.init.
        @Override public ResourceLocation m_7981_(Block value) { Blocks.init(); return super.m_7981_(value); }
        @Override public Block m_7745_(ResourceLocation id) { Blocks.init(); return super.m_7745_(id); }
    };

    private BuiltInRegistries() {}
}

// Stand-in for Minecraft 1.20.1's Blocks: the few blocks the stand-in world uses, registered in
// BuiltInRegistries' block registry under their game ids.
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", false, false);
    /** STONE */
    public static final Block f_50069_ = register("stone", true, false);
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", true, false);
    /** DIRT */
    public static final Block f_50493_ = register("dirt", true, false);
    /** COBBLESTONE */
    public static final Block f_50652_ = register("cobblestone", true, false);
    /** OAK_PLANKS */
    public static final Block f_50705_ = register("oak_planks", true, false);
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", true, false);
    /** WATER */
    public static final Block f_49990_ = register("water", false, true);
    /** LAVA */
    public static final Block f_49991_ = register("lava", false, true);

    private static Block register(String name, boolean solid, boolean liquid) {
        return ((MappedRegistry<Block>) BuiltInRegistries.f_256975_).register(new ResourceLocation("minecraft", name),
                new Block(name, solid, liquid));
    }

    /** Loads this class (so every block is registered). */
    public static void init() {}

    private Blocks() {}
}

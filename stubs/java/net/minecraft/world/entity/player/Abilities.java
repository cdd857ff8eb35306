// Stand-in for Minecraft 1.20.1's Abilities: the player's movement/build permissions.
package net.minecraft.world.entity.player;

public class Abilities {
    /** invulnerable, flying, mayfly, instabuild, mayBuild */
    public boolean f_35934_, f_35935_, f_35936_, f_35937_;
    public boolean f_35938_ = true;
}

// Stand-in for Minecraft 1.20.1's AbstractContainerMenu: an open container screen on the server.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** containerId */
    public final int f_38840_;

    protected AbstractContainerMenu(int containerId) { f_38840_ = containerId; }
}

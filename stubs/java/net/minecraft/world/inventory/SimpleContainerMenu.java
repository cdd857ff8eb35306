// Stand-in container menu (no direct counterpart in the game): any menu other than the player's own
// inventory, for opening a container on the stand-in server.
package net.minecraft.world.inventory;

public class SimpleContainerMenu extends AbstractContainerMenu {
    public SimpleContainerMenu(int containerId) { super(containerId); }
}

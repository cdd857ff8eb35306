// Stand-in for Minecraft 1.20.1's InventoryMenu: the player's own inventory, the menu open when no
// other container is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public final Player owner;

    public InventoryMenu(Player owner) { super(0); this.owner = owner; }
}

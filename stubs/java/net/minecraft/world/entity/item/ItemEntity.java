// Stand-in for Minecraft 1.20.1's ItemEntity: a dropped item stack.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        // No starting motion is set here, while Minecraft's constructor gives the item a small
        // random push.
        m_6034_(x, y, z);
        this.item = item;
        width = height = 0.25f;
    }

    /** getItem */
    public ItemStack m_32055_() { return item; }
}

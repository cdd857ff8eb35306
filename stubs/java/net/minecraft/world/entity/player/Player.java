// Stand-in for Minecraft 1.20.1's Player: food, inventory, abilities and menus.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final String name;
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu */
    public AbstractContainerMenu f_36096_;

    protected Player(Level level, UUID id, String name) {
        super(level);
        // Identity comes from a bare id and name here, where Minecraft's Player reads both from a
        // GameProfile.
        m_20084_(id);
        this.name = name;
        f_36095_ = new InventoryMenu(this);
        f_36096_ = f_36095_;
    }

    /** getFoodData / getInventory / getAbilities */
    public FoodData m_36324_() { return foodData; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    /** getScoreboardName */
    public String m_6302_() { return name; }
}

// Stand-in for Minecraft 1.20.1's Inventory: 36 main slots; items merge into matching stacks first.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    /** selected hotbar slot */
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) { f_35978_ = player; }

    /** getContainerSize / getItem / getSelected */
    public int m_6643_() { return items.size(); }
    public ItemStack m_8020_(int slot) { return items.get(slot); }
    public ItemStack m_36056_() { return items.get(f_35977_); }

    /** add: merges then fills empty slots; returns whether everything fit. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (ItemStack s : items) {
            if (!s.m_41619_() && s.m_41720_() == stack.m_41720_() && s.m_41613_() < s.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41764_(s.m_41613_() + moved); stack.m_41764_(stack.m_41613_() - moved);
                if (stack.m_41619_()) return true;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) { items.set(i, stack.m_41777_()); stack.m_41764_(0); return true; }
        }
        return false;
    }

    /** placeItemBackInInventory: adds what fits (without a world drop for what does not). */
    public void m_150079_(ItemStack stack) { m_36054_(stack); }
}

// Stand-in for Minecraft 1.20.1's ToastComponent: the corner notifications. The stand-in never queues a
// toast, so rendering draws nothing; the game still calls it every frame (the mod's mixin hooks it).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    /** render */
    public void m_94920_(GuiGraphics graphics) {}
}

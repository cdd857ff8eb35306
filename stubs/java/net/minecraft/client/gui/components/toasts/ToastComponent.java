// Stand-in for Minecraft 1.20.1's ToastComponent: the corner notifications. The stand-in shows one, the
// tutorial's movement hint when a world is joined, as a plain box for five seconds; the game draws it every
// frame (the mod's mixin hooks that).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private String title, text;
    private long until;

    /** Shows a notification in the top right corner for five seconds. */
    public void show(String title, String text) {
        this.title = title; this.text = text; until = System.nanoTime() + 5_000_000_000L;
    }

    /** render */
    public void m_94920_(GuiGraphics graphics) {
        if (title == null || System.nanoTime() > until) return;
        int right = graphics.guiWidth();
        graphics.m_280509_(right - 160, 0, right, 32, 0xFF202028);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, title, right - 152, 7, 0xFFFFFF55, false);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, text, right - 152, 18, 0xFFFFFFFF, false);
    }
}

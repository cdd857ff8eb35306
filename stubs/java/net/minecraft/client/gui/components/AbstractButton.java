// Stand-in for Minecraft 1.20.1's AbstractButton: a widget pressed by a left click.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override public void m_5716_(double mouseX, double mouseY) { m_5691_(); }

    /** renderWidget: the plain button box with its message. */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBox(graphics, m_198029_());
        drawCentredMessage(graphics);
    }
}

// Stand-in for Minecraft 1.20.1's TabButton: a tab header that shows whether its tab is selected.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TabButton extends AbstractWidget {
    private boolean selected;

    public TabButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** isSelected */
    public boolean m_274319_() { return selected; }

    @Override public void m_5716_(double mouseX, double mouseY) { selected = true; }

    /** renderWidget */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBox(graphics, selected || m_198029_());
        drawCentredMessage(graphics);
    }
}

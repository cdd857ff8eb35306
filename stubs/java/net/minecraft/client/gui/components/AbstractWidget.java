// Stand-in for Minecraft 1.20.1's AbstractWidget: a rectangle with a message that is drawn, hovered and clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int width, height;
    private int x, y;
    private final Component message;
    protected boolean isHovered;
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** onClick */
    public void m_5716_(double mouseX, double mouseY) {}

    /**
     * No click sound plays before onClick, unlike Minecraft's AbstractWidget, which plays the
     * button press sound on every accepted left click.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && button == 0 && m_5953_(mouseX, mouseY)) {
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** isMouseOver */
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** getX */
    public int m_252754_() { return x; }
    /** getY */
    public int m_252907_() { return y; }
    /** setX */
    public void m_252865_(int x) { this.x = x; }
    /** setY */
    public void m_253211_(int y) { this.y = y; }
    /** getWidth */
    public int m_5711_() { return width; }
    /** getHeight */
    public int m_93694_() { return height; }
    /** setWidth */
    public void m_93674_(int width) { this.width = width; }
    /** isHoveredOrFocused */
    public boolean m_198029_() { return isHovered || focused; }
    /** getMessage */
    public Component m_6035_() { return message; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }
    @Override public boolean m_93696_() { return focused; }

    /** Plain widget look shared by the stand-in's buttons: a framed box with centred text. */
    protected void drawBox(GuiGraphics graphics, boolean highlighted) {
        int border = !f_93623_ ? 0xFF3A3A3A : highlighted ? 0xFFFFFFFF : 0xFF000000;
        graphics.m_280509_(x, y, x + width, y + height, border);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, f_93623_ ? 0xFF6F6F6F : 0xFF2E2E2E);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, f_93623_ ? 0xFFA8A8A8 : 0xFF444444);
    }

    /**
     * A message too wide for the widget is cut to the width minus six, where Minecraft 1.20.1
     * scrolls it from side to side.
     */
    protected void drawCentredMessage(GuiGraphics graphics) {
        var font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        String text = font.m_92834_(message.getString(), width - 6);
        graphics.m_280137_(font, text, x + width / 2, y + (height - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}

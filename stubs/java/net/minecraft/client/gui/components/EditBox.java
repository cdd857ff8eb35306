// Stand-in for Minecraft 1.20.1's EditBox: a one-line text field with a cursor.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int displayStart;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) m_94144_(value.substring(0, length));
    }

    /** setValue: the cursor goes to the end. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    /** getValue */
    public String m_94155_() { return value; }

    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
    }

    /**
     * Only these six keys work, with no text selection, clipboard or Ctrl shortcuts, all of which
     * Minecraft's EditBox handles.
     */
    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; } }
            case GLFW.GLFW_KEY_DELETE -> { if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1); }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override public boolean m_5534_(char character, int modifiers) {
        if (!m_93696_() || character < 32 || character == 127 || character == '\u00a7') return false;
        insert(String.valueOf(character));
        return true;
    }

    /**
     * A click only sets focus and leaves the cursor where it was, while Minecraft's EditBox moves
     * the cursor to the clicked character.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = m_5953_(mouseX, mouseY);
        m_93692_(inside);
        return inside;
    }

    /** renderWidget: framed black field, the visible part of the text and a blinking cursor when focused. */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        int inner = width - 8;
        displayStart = Math.min(displayStart, cursor);
        while (font.m_92895_(value.substring(displayStart, cursor)) > inner) displayStart++;
        String shown = font.m_92834_(value.substring(displayStart), inner);
        int textY = y + (height - 8) / 2;
        graphics.m_280056_(font, shown, x + 4, textY, 0xE0E0E0, true);
        if (m_93696_() && System.currentTimeMillis() / 300 % 2 == 0) {
            int cx = x + 4 + font.m_92895_(value.substring(displayStart, cursor));
            graphics.m_280509_(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}

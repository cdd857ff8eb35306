// Stand-in for Minecraft 1.20.1's ChatScreen: a one-line field at the bottom (T opens it empty, '/'
// with "/"). Enter sends "/command" as a command (ClientPacketListener.m_246623_) and plain text as a
// chat line; the answer comes back as chat (ClientChatReceivedEvent). Esc closes it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private final String initial;
    private EditBox input;
    /** The character of the key that opened the screen arrives next; it is not typed. */
    private boolean swallowOpeningChar = true;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.initial = initial;
    }

    @Override protected void m_7856_() {
        input = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 8, 12, Component.m_237115_("chat.editBox"));
        input.m_94199_(256);
        input.m_94144_(initial);
        m_142416_(input);
        m_7522_(input);
    }

    @Override public boolean m_5534_(char character, int modifiers) {
        boolean opening = swallowOpeningChar;
        swallowOpeningChar = false;
        if (opening && (character == 't' || character == 'T' || character == '/')) return true;
        return super.m_5534_(character, modifiers);
    }

    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            String text = input.m_94155_().trim();
            f_96541_.m_91152_(null);
            if (text.startsWith("/")) {
                if (f_96541_.m_91403_() != null) f_96541_.m_91403_().m_246623_(text.substring(1));
            } else if (!text.isEmpty() && f_96541_.f_91074_ != null) {
                f_96541_.receiveChat(Component.m_237113_("<" + f_96541_.f_91074_.m_6302_() + "> " + text));
            }
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        new Gui(f_96541_).renderChat(graphics, f_96547_, f_96544_ - 14);
        graphics.m_280509_(2, f_96544_ - 14, f_96543_ - 2, f_96544_ - 2, 0x80000000);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_7043_() { return false; }
}

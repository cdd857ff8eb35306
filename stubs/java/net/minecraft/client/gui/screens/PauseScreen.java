// Stand-in for Minecraft 1.20.1's PauseScreen (Esc in the world): "Back to Game" and "Disconnect",
// which leaves the world (the integrated server stops) and goes back to the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_("menu.game"));
    }

    @Override protected void m_7856_() {
        int row = f_96544_ / 4 + 8;
        m_142416_(Button.m_253074_(Component.m_237113_("Back to Game"), button -> {
            f_96541_.m_91152_(null);
            f_96541_.f_91067_.m_91601_();
        }).m_252987_(f_96543_ / 2 - 102, row + 24, 204, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Disconnect"), button -> {
            if (f_96541_.f_91073_ != null) f_96541_.f_91073_.m_7462_();
            f_96541_.m_91320_(new TitleScreen());
        }).m_252987_(f_96543_ / 2 - 102, row + 120, 204, 20).m_253136_());
    }

    @Override public void m_7379_() {
        f_96541_.m_91152_(null);
        f_96541_.f_91067_.m_91601_();
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x80101010);
        graphics.m_280137_(f_96547_, "Game Menu", f_96543_ / 2, 40, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}

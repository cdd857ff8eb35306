// Stand-in for Minecraft 1.20.1's TitleScreen: the main menu with "Singleplayer" and "Quit Game" buttons
// and a footer line, laid out from the game's first button row at height / 4 + 48.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    private static final Component FOOTER = Component.m_237113_("Minecraft 1.20.1 stand-in host");
    public TitleScreen() { this(false); }

    /** fading: the game fades the first title screen in; the stand-in shows it at once. */
    public TitleScreen(boolean fading) {
        super(Component.m_237115_("narrator.screen.title"));
    }

    @Override protected void m_7856_() {
        int row = this.f_96544_ / 4 + 48;
        m_142416_(Button.m_253074_(Component.m_237113_("Singleplayer"), button -> f_96541_.startSingleplayer())
                .m_252987_(this.f_96543_ / 2 - 100, row, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Quit Game"), button -> f_96541_.m_91395_())
                .m_252987_(this.f_96543_ / 2 + 2, row + 72 + 12, 98, 20).m_253136_());
        int footerWidth = f_96547_.m_92852_(FOOTER);
        m_142416_(new PlainTextButton(this.f_96543_ - footerWidth - 2, this.f_96544_ - 10, footerWidth, 10, FOOTER, button -> {}, f_96547_));
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xFF1B2A3A, 0xFF0B0F14);
        graphics.m_280137_(f_96547_, "MINECRAFT", this.f_96543_ / 2, this.f_96544_ / 4, 0xFFFFFF);
        graphics.m_280056_(f_96547_, "Minecraft 1.20.1", 2, this.f_96544_ - 10, 0xFFFFFF, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6913_() { return false; }

    @Override public boolean m_7043_() { return false; }
}

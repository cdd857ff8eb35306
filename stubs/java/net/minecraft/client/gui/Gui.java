// Stand-in for Minecraft 1.20.1's Gui: what is drawn in the world with no screen in the way. The
// stand-in draws no 3D world: a sky and ground split at a horizon that follows the pitch, a crosshair,
// the last chat lines, lines with the position, the player's status and what is under the crosshair
// (a block, or another player and its health).
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    /** render */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) return;
        Font font = minecraft.f_91062_;
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        int horizon = Math.max(0, Math.min(h, h / 2 - (int) (player.m_146909_() / 90f * h)));
        graphics.m_280024_(0, 0, w, horizon, 0xFF6E9CE8, 0xFFB4CDF5);
        graphics.m_280024_(0, horizon, w, h, 0xFF5E8C3A, 0xFF3F6327);
        graphics.m_280509_(w / 2 - 4, h / 2, w / 2 + 5, h / 2 + 1, 0xFFFFFFFF);
        graphics.m_280509_(w / 2, h / 2 - 4, w / 2 + 1, h / 2 + 5, 0xFFFFFFFF);

        Level level = player.m_9236_();
        LocalPlayer.Target target = player.pick();
        graphics.m_280056_(font, String.format("%s  %.2f / %.2f / %.2f  yaw %.0f  %s", level.m_46472_().m_135782_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_20096_() ? "on ground" : "in air"), 2, 2, 0xFFFFFFFF, true);
        if (minecraft.m_91403_() != null) graphics.m_280056_(font, minecraft.m_91403_().status(), 2, 12, 0xFFFFFFFF, true);
        if (target != null && target.entity() != null) {
            graphics.m_280056_(font, "Looking at " + target.entity().m_6302_() + " (health " + target.entity().m_21223_() + ")", 2, 22, 0xFFFFFFFF, true);
        } else if (target != null) {
            BlockPos b = target.block();
            graphics.m_280056_(font, "Looking at " + level.m_8055_(b).m_60734_() + " " + b.m_123341_() + ", " + b.m_123342_() + ", " + b.m_123343_(), 2, 22, 0xFFFFFFFF, true);
        }

        if (minecraft.f_91080_ == null) renderChat(graphics, font, h - 12);
    }

    /** The last chat lines, newest at the bottom, above y. */
    public void renderChat(GuiGraphics graphics, Font font, int bottom) {
        List<Component> chat = minecraft.chat();
        int lines = Math.min(8, chat.size());
        for (int i = 0; i < lines; i++) {
            String text = chat.get(chat.size() - 1 - i).getString();
            int y = bottom - 10 - i * 10;
            graphics.m_280509_(2, y - 1, 4 + Math.max(200, font.m_92895_(text)), y + 9, 0x80000000);
            graphics.m_280056_(font, text, 4, y, 0xFFFFFFFF, true);
        }
    }
}

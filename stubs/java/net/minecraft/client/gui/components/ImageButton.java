// Stand-in for Minecraft 1.20.1's ImageButton: a button drawn as a region of a texture.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ImageButton extends Button {
    protected final ResourceLocation texture;
    protected final int u, v, textureWidth, textureHeight;

    public ImageButton(int x, int y, int width, int height, int u, int v, ResourceLocation texture,
                       int textureWidth, int textureHeight, OnPress onPress, Component message) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.u = u; this.v = v; this.texture = texture;
        this.textureWidth = textureWidth; this.textureHeight = textureHeight;
    }

    /** renderWidget: the texture region, the one below it when hovered. */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int offset = m_198029_() ? height : 0;
        graphics.m_280411_(texture, m_252754_(), m_252907_(), width, height, u, v + offset, width, height, textureWidth, textureHeight);
    }
}

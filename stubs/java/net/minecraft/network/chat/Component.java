// Stand-in for Minecraft 1.20.1's Component: chat text made of its contents (the stand-in appends no siblings).
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    /** getContents */
    ComponentContents m_214077_();

    @Override default String getString() { return m_214077_().text(); }

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(new LiteralContents(text)); }
    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(new TranslatableContents(key)); }
}

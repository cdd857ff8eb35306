// Stand-in for Minecraft 1.20.1's Component: chat text made of contents plus sibling components.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    /** getContents */
    ComponentContents m_214077_();
    /** getSiblings */
    List<Component> m_7360_();

    @Override default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    /** copy */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling);
        return copy;
    }

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(new LiteralContents(text)); }
    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(new TranslatableContents(key)); }
    /** translatable(key, args) */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }
    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }
}

// Stand-in for Minecraft 1.20.1's TranslatableContents: a translation key. With no language loaded,
// the text is the key (as the game shows an untranslated key).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;

    public TranslatableContents(String key) { this.key = key; }

    /** getKey */
    public String m_237508_() { return key; }

    @Override public String text() { return key; }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
}

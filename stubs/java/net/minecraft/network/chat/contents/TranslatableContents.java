// Stand-in for Minecraft 1.20.1's TranslatableContents: a translation key with arguments. With no
// language loaded, the text is the key followed by its arguments (plainly, as the game shows an
// untranslated key).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) { this.key = key; this.args = args.clone(); }

    /** getKey */
    public String m_237508_() { return key; }
    /** getArgs */
    public Object[] m_237523_() { return args.clone(); }

    @Override public String text() {
        if (args.length == 0) return key;
        StringBuilder b = new StringBuilder(key);
        for (Object a : args) b.append(' ').append(a instanceof Component c ? c.getString() : String.valueOf(a));
        return b.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return key.hashCode() * 31 + java.util.Arrays.hashCode(args); }
}

// Stand-in for Minecraft 1.20.1's MutableComponent: a component over its contents.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final ComponentContents contents;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents m_214077_() { return contents; }

    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.contents.equals(contents); }
    @Override public int hashCode() { return contents.hashCode(); }
    /**
     * The game's toString gives a debug form, not the plain text.
     */
    @Override public String toString() { return getString(); }
}

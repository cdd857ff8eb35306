// Stand-in for Minecraft 1.20.1's ComponentContents: what a component holds.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of these contents alone. */
    String text();
}

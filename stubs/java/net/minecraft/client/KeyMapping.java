// Stand-in for Minecraft 1.20.1's KeyMapping: a named key binding whose state follows the keyboard.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final int key;
    private boolean down;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
        ALL.add(this);
    }

    /** Keyboard and mouse input: presses and releases every mapping bound to the key. */
    public static void set(int key, boolean pressed) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.down = pressed;
    }

    /** releaseAll */
    public static void m_90847_() {
        for (KeyMapping mapping : ALL) mapping.down = false;
    }

    public boolean isDown() { return down; }
}

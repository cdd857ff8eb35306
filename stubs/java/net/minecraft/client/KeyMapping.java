// Stand-in for Minecraft 1.20.1's KeyMapping: a named key binding whose state follows the keyboard.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name; this.key = key; this.category = category;
        ALL.add(this);
    }

    /** Keyboard and mouse input: presses and releases every mapping bound to the key. */
    public static void set(int key, boolean pressed) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) {
            mapping.down = pressed;
            if (pressed) mapping.clickCount++;
        }
    }

    /** releaseAll */
    public static void m_90847_() {
        for (KeyMapping mapping : ALL) { mapping.down = false; mapping.clickCount = 0; }
    }

    public boolean isDown() { return down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() { return name; }
    public int getKey() { return key; }
    public String getCategory() { return category; }
}

// Stand-in for Minecraft 1.20.1's GuiEventListener: something on a screen that takes mouse and key input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseMoved */
    default void m_94757_(double x, double y) {}
    /** mouseClicked */
    default boolean m_6375_(double x, double y, int button) { return false; }
    /** mouseReleased */
    default boolean m_6348_(double x, double y, int button) { return false; }
    /** mouseScrolled */
    default boolean m_6050_(double x, double y, double delta) { return false; }
    /** keyPressed */
    default boolean m_7933_(int key, int scanCode, int modifiers) { return false; }
    /** charTyped */
    default boolean m_5534_(char character, int modifiers) { return false; }
    /** setFocused */
    void m_93692_(boolean focused);
    /** isFocused */
    boolean m_93696_();
}

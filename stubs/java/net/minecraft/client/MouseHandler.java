// Stand-in for Minecraft 1.20.1's MouseHandler: cursor position, grab (mouse look) and turn accumulation.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private double accumulatedDX, accumulatedDY;
    private boolean mouseGrabbed;
    private boolean ignoreFirstMove = true;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Cursor position callback: moves the current screen's pointer, or turns the view when grabbed. */
    public void onMove(double x, double y) {
        if (ignoreFirstMove) { xpos = x; ypos = y; ignoreFirstMove = false; }
        if (mouseGrabbed) { accumulatedDX += x - xpos; accumulatedDY += y - ypos; }
        xpos = x; ypos = y;
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_94757_(guiX(), guiY());
    }

    public double guiX() { return xpos * minecraft.m_91268_().guiScaledWidth() / Math.max(1, minecraft.m_91268_().m_85443_()); }
    public double guiY() { return ypos * minecraft.m_91268_().guiScaledHeight() / Math.max(1, minecraft.m_91268_().m_85444_()); }

    /** Returns and clears the mouse motion gathered while grabbed, in screen pixels {dx, dy}. */
    public double[] takeTurn() {
        double[] turn = {accumulatedDX, accumulatedDY};
        accumulatedDX = accumulatedDY = 0;
        return turn;
    }

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    /** grabMouse: hides and locks the cursor for mouse look, when the window has focus. */
    public void m_91601_() {
        if (!minecraft.m_91302_() || mouseGrabbed) return;
        mouseGrabbed = true;
        KeyMapping.m_90847_();
        GLFW.glfwSetInputMode(minecraft.m_91268_().m_85439_(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        m_91599_();
    }

    /** releaseMouse: shows the cursor at the window's centre. */
    public void m_91602_() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        long window = minecraft.m_91268_().m_85439_();
        xpos = minecraft.m_91268_().m_85443_() / 2.0; ypos = minecraft.m_91268_().m_85444_() / 2.0;
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        GLFW.glfwSetCursorPos(window, xpos, ypos);
    }

    /** setIgnoreFirstMove */
    public void m_91599_() { ignoreFirstMove = true; }
}

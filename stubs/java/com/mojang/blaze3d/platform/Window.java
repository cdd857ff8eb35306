// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window: the GLFW window with a GL 3.3 core context.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;

import java.nio.IntBuffer;

public final class Window {
    private final long handle;
    private int screenWidth, screenHeight;
    private int framebufferWidth, framebufferHeight;
    private int guiScale = 1;

    /** Creates the window (GL 3.3 core, forward compatible) and makes its context current on this thread. */
    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialised");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not create a GL 3.3 core window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        refreshSize();
    }

    /** Re-reads window and framebuffer sizes and picks the GUI scale as the game's "auto" does. */
    public void refreshSize() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1);
            GLFW.glfwGetWindowSize(handle, w, h);
            screenWidth = w.get(0); screenHeight = h.get(0);
            GLFW.glfwGetFramebufferSize(handle, w, h);
            framebufferWidth = Math.max(1, w.get(0)); framebufferHeight = Math.max(1, h.get(0));
        }
        int scale = 1;
        while (framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) scale++;
        guiScale = scale;
    }

    /** getWindow: the GLFW handle. */
    public long m_85439_() { return handle; }
    /** getWidth: framebuffer width in pixels. */
    public int m_85441_() { return framebufferWidth; }
    /** getHeight: framebuffer height in pixels. */
    public int m_85442_() { return framebufferHeight; }
    /** getScreenWidth: window width in screen coordinates. */
    public int m_85443_() { return screenWidth; }
    /** getScreenHeight. */
    public int m_85444_() { return screenHeight; }

    public int guiScale() { return guiScale; }
    public int guiScaledWidth() { return (int) Math.ceil(framebufferWidth / (double) guiScale); }
    public int guiScaledHeight() { return (int) Math.ceil(framebufferHeight / (double) guiScale); }

    public boolean shouldClose() { return GLFW.glfwWindowShouldClose(handle); }
    public void swapBuffers() { GLFW.glfwSwapBuffers(handle); }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}

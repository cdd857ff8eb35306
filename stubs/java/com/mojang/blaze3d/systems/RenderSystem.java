// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: the render-thread guard and blend toggle.
package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL33C;

public final class RenderSystem {
    private static Thread renderThread;

    private RenderSystem() {}

    /** Marks the calling thread as the one owning the GL context. */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void enableBlend() { assertOnRenderThread(); GL33C.glEnable(GL33C.GL_BLEND); }
}

// Stand-in for Minecraft 1.20.1's Options: the settings the stand-in uses, at the game's defaults
// (not persisted), and the movement key bindings.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;
import org.lwjgl.glfw.GLFW;

public class Options {
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");

    /** enableVsync */
    public OptionInstance<Boolean> m_231817_() { return enableVsync; }

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    /** getSoundSourceVolume: the default, 1, for every source. */
    public float m_92147_(SoundSource source) { return 1.0F; }
}

// Stand-in for Minecraft 1.20.1's Input (as filled by KeyboardInput): the movement keys held this tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    /** leftImpulse: +1 for left, -1 for right. */
    public float f_108566_;
    /** forwardImpulse: +1 forward, -1 back. */
    public float f_108567_;
    public boolean up, down, left, right, jumping, shiftKeyDown;

    /** Reads the movement bindings; with slowDown the impulses are scaled by sneakFactor. */
    public void tick(boolean slowDown, float sneakFactor, Options options) {
        up = options.keyUp.isDown();
        down = options.keyDown.isDown();
        left = options.keyLeft.isDown();
        right = options.keyRight.isDown();
        f_108567_ = up == down ? 0f : up ? 1f : -1f;
        f_108566_ = left == right ? 0f : left ? 1f : -1f;
        jumping = options.keyJump.isDown();
        shiftKeyDown = options.keyShift.isDown();
        if (slowDown) { f_108566_ *= sneakFactor; f_108567_ *= sneakFactor; }
    }
}

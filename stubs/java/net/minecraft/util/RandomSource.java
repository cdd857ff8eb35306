// Stand-in for Minecraft 1.20.1's RandomSource: a random number source. The mod only creates one to
// hand to a sound instance, and the stand-in's sounds draw no random numbers.
package net.minecraft.util;

public final class RandomSource {
    private RandomSource() {}

    /** create */
    public static RandomSource m_216327_() { return new RandomSource(); }
}

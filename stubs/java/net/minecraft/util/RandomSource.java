// Stand-in for Minecraft 1.20.1's RandomSource: a seedable random number source.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) { this.random = random; }

    /** create() / create(seed) */
    public static RandomSource m_216327_() { return new RandomSource(new Random()); }
    public static RandomSource m_216335_(long seed) { return new RandomSource(new Random(seed)); }

    /** nextInt / nextInt(bound) / nextFloat / nextDouble / nextBoolean / nextLong */
    public int m_188502_() { return random.nextInt(); }
    public int m_188503_(int bound) { return random.nextInt(bound); }
    public float m_188501_() { return random.nextFloat(); }
    public double m_188500_() { return random.nextDouble(); }
    public boolean m_188499_() { return random.nextBoolean(); }
    public long m_188505_() { return random.nextLong(); }
}

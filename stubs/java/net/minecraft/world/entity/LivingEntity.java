// Stand-in for Minecraft 1.20.1's LivingEntity: health and the living states the mod checks.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private volatile float health = 20.0f;

    protected LivingEntity(Level level) { super(level); }

    /** getHealth / setHealth (clamped to 0..max) / getMaxHealth */
    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0.0f, Math.min(m_21233_(), health)); }
    public float m_21233_() { return 20.0f; }
    @Override public boolean m_6084_() { return health > 0.0f; }
    /** isFallFlying / isSleeping */
    public boolean m_21255_() { return false; }
    public boolean m_5803_() { return false; }
}

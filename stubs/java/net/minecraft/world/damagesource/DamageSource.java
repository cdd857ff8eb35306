// Stand-in for Minecraft 1.20.1's DamageSource: what hurt an entity. The mod only cancels the attack,
// so nothing of it is kept.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    public DamageSource(String msgId, Entity attacker) {}
}

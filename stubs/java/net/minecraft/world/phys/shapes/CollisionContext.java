// Stand-in for Minecraft 1.20.1's CollisionContext: who is asking for a collision shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** The entity asking, or null for none. */
    Entity entity();

    /** of(entity) */
    static CollisionContext m_82750_(Entity entity) { return () -> entity; }
}

// Stand-in for Minecraft 1.20.1's Registry: ids to values and back.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** getKey: the id of a value, or null. */
    ResourceLocation m_7981_(T value);
    /** get: the value for an id, or null. */
    T m_7745_(ResourceLocation id);
}

// Stand-in for Minecraft 1.20.1's MappedRegistry: a plain two-way map, filled at class init.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    /**
     * A repeated id or value here overwrites the old mapping, where the game's MappedRegistry
     * throws.
     */
    public synchronized T register(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override public synchronized ResourceLocation m_7981_(T value) { return byValue.get(value); }
    @Override public synchronized T m_7745_(ResourceLocation id) { return byId.get(id); }
    @Override public synchronized Iterator<T> iterator() { return java.util.List.copyOf(byId.values()).iterator(); }
}

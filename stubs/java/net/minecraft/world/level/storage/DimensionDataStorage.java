// Stand-in for Minecraft 1.20.1's DimensionDataStorage: named SavedData cached per level and kept in
// <directory>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File directory;

    public DimensionDataStorage(File directory) { this.directory = directory; }

    private File file(String name) { return new File(directory, name + ".dat"); }

    /** computeIfAbsent(load, create, name): cached, else read from disk, else created. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        data = create.get();
        cache.put(name, data);
        return data;
    }

    /** get(load, name): cached or read from disk, else null. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File file = file(name);
        if (!file.isFile()) return null;
        try {
            T data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
            cache.put(name, data);
            return data;
        } catch (Exception e) {
            System.err.println("Error loading saved data: " + name + ": " + e);
            return null;
        }
    }

    /** save: writes every dirty entry. */
    public synchronized void m_78151_() {
        cache.forEach((name, data) -> data.m_77757_(file(name)));
    }
}

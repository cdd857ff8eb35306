// Stand-in for Minecraft 1.20.1's ServerLevel: a level owned by the stand-in integrated server, with
// its players and saved data.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int floorTop, DimensionDataStorage dataStorage) {
        super(dimension, false, floorTop);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override public MinecraftServer m_7654_() { return server; }
    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }
    /**
     * This stub hands out a copy of the player list, unlike Minecraft's ServerLevel, which returns
     * its live list.
     */
    @Override public List<ServerPlayer> m_6907_() { return List.copyOf(players); }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}

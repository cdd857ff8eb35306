// Stand-in for Minecraft 1.20.1's ClientLevel: the client's copy of the world it is connected to.
// With the in-process server, the copy is a view: block states are read from the server's level of
// the same dimension (its map is concurrent), so nothing needs to be sent. A client joined over a socket
// (ConnectScreen) has a flat floor level per dimension with the set blocks the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final Level source;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, int floorTop) {
        super(dimension, true, floorTop);
        this.connection = connection;
        this.source = null;
    }

    /** A view of the server's level. */
    public ClientLevel(ClientPacketListener connection, Level source) {
        super(source.m_46472_(), true, Integer.MIN_VALUE);
        this.connection = connection;
        this.source = source;
    }

    @Override public BlockState m_8055_(BlockPos pos) { return source != null ? source.m_8055_(pos) : super.m_8055_(pos); }

    /** Replaces the explicitly set states (a server over a socket sends those of the player's level). */
    public void replaceBlocks(java.util.Map<Long, BlockState> states) {
        blocks.keySet().retainAll(states.keySet());
        blocks.putAll(states);
    }

    /** disconnect: closes the connection to the server. */
    public void m_7462_() { connection.disconnect(); }
}

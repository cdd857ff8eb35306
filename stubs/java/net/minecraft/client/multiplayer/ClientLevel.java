// Stand-in for Minecraft 1.20.1's ClientLevel: the client's copy of the world it is connected to.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, int floorTop) {
        super(dimension, true, floorTop);
        this.connection = connection;
    }

    /** disconnect: closes the connection to the server. */
    public void m_7462_() { connection.disconnect(); }
}

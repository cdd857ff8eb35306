// Stand-in for Minecraft 1.20.1's ClientPacketListener: the client end of the connection to a server.
// The stand-in's server is in the same process; it supplies a ServerLink to carry commands and the quit.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketListener {
    /** What the client sends to the in-process server. */
    public interface ServerLink {
        void sendCommand(String command);
        void disconnect();
    }

    private final ServerLink link;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();
    private boolean closed;

    public ClientPacketListener(ServerLink link) { this.link = link; }

    /** sendCommand: a command typed without its leading '/'. */
    public void m_246623_(String command) { if (!closed) link.sendCommand(command); }

    /** getPlayerInfo: the tab-list entry, or null for a player not on the server. */
    public PlayerInfo m_104949_(UUID id) { return players.get(id); }

    public void addPlayer(PlayerInfo info) { players.put(info.id(), info); }
    public void removePlayer(UUID id) { players.remove(id); }

    public boolean isClosed() { return closed; }

    public void disconnect() {
        if (closed) return;
        closed = true;
        link.disconnect();
    }
}

// Stand-in for Minecraft 1.20.1's ClientPacketListener: the client end of the connection to a server.
// The stand-in's server is in the same process (IntegratedServer); its ServerLink carries what the
// game sends as packets: commands, movement reports, block clicks, attacks, tosses, the quit, and shows
// the other players; tick() runs once per client
// tick and brings the server's chat and teleports to the client. A client joined with --connect has
// a ServerLink over a socket instead (ConnectScreen).
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class ClientPacketListener {
    /** What the client sends to the in-process server. */
    public interface ServerLink {
        void sendCommand(String command);
        void disconnect();
        /** Per client tick: hands the player's chat to the client. */
        default void tick() {}
        /** The server's latest teleport of this client's player. */
        default ServerPlayer.Teleport teleport() { return null; }
        /** Movement report, acknowledging teleport teleportId. */
        default void moved(long teleportId, double x, double y, double z, float yaw, float pitch, boolean onGround) {}
        /** Right click on the face below pos: places a block at pos. */
        default void useItemOn(BlockPos pos) {}
        /** Left click: breaks the block at pos. */
        default void startDestroyBlock(BlockPos pos) {}
        /** Left click on another player: attacks it. */
        default void attack(UUID target) {}
        /** Q: tosses one item of the selected stack. */
        default void drop() {}
        /** The other players in the same level (the entities the client sees). */
        default List<? extends Player> others() { return List.of(); }
        /** A status line: the player's health and selected stack. */
        default String status() { return ""; }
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

    public void tick() { if (!closed) link.tick(); }
    public ServerPlayer.Teleport teleport() { return closed ? null : link.teleport(); }
    public void sendMove(long teleportId, double x, double y, double z, float yaw, float pitch, boolean onGround) {
        if (!closed) link.moved(teleportId, x, y, z, yaw, pitch, onGround);
    }
    public void useItemOn(BlockPos pos) { if (!closed) link.useItemOn(pos); }
    public void startDestroyBlock(BlockPos pos) { if (!closed) link.startDestroyBlock(pos); }
    public void attack(UUID target) { if (!closed) link.attack(target); }
    public void drop() { if (!closed) link.drop(); }
    public List<? extends Player> others() { return closed ? List.of() : link.others(); }
    public String status() { return closed ? "" : link.status(); }

    public void disconnect() {
        if (closed) return;
        closed = true;
        link.disconnect();
    }
}

// Stand-in for Minecraft 1.20.1's ServerPlayer: the server's view of a connected player.
//
// Client stand-in hooks (not in the game, which does this through its connection):
//  - messages(): drains the system/chat messages sent to this player (sendSystemMessage, command
//    feedback and failures), oldest first;
//  - lastTeleport(): the latest server-side teleport (id, level, position, rotation); the client moves
//    its own player there when the id changes, then reports movement with that id;
//  - clientMoved(teleportId, x, y, z, yaw, pitch, onGround): the client's movement report; ignored
//    while the client has not yet seen the latest teleport (as the game waits for the teleport ack);
//  - clientWork: where to-client packets for this player are handled (null: no client, dropped);
//  - remoteClient: for a client joined over a socket, takes (channel, bytes) of to-client messages.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    private final int permissionLevel;
    private final Queue<Component> messages = new ConcurrentLinkedQueue<>();
    private volatile Teleport lastTeleport;
    /** Where to-client packets for this player run; null when no client is attached. */
    public volatile Executor clientWork;
    /** Where to-client channel messages for a player joined over a socket go (see SimpleChannel). */
    public volatile BiConsumer<ResourceLocation, byte[]> remoteClient;

    public record Teleport(long id, Level level, double x, double y, double z, float yaw, float pitch) {}

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name, int permissionLevel) {
        super(level, id, name);
        this.f_8924_ = server;
        this.permissionLevel = permissionLevel;
        lastTeleport = new Teleport(0, level, 0, 0, 0, 0, 0);
    }

    /** The operator permission level of this player (0 none, 2 commands like /backrooms). */
    public int permissionLevel() { return permissionLevel; }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** teleportTo(level, x, y, z, yaw, pitch): moves the player, across levels if needed. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel old = m_284548_();
        if (old != level) {
            old.players.remove(this);
            m_284535_(level);
            level.players.add(this);
        }
        m_7678_(x, y, z, yaw, pitch);
        lastTeleport = new Teleport(lastTeleport.id() + 1, level, x, y, z, yaw, pitch);
    }

    /** Puts the player into its level's player list (at join). */
    public void addToLevel() { if (!m_284548_().players.contains(this)) m_284548_().players.add(this); }
    /** Takes the player out of its level's player list (at leave). */
    public void removeFromLevel() { m_284548_().players.remove(this); }

    /** sendSystemMessage */
    public void m_213846_(Component message) { messages.add(message); }

    /** Drains the messages sent to this player. */
    public List<Component> messages() {
        List<Component> out = new ArrayList<>();
        for (Component c; (c = messages.poll()) != null; ) out.add(c);
        return out;
    }

    public Teleport lastTeleport() { return lastTeleport; }

    /** The client's movement report (see the file comment). Returns whether it was applied. */
    public boolean clientMoved(long teleportId, double x, double y, double z, float yaw, float pitch, boolean onGround) {
        if (teleportId != lastTeleport.id() || !Double.isFinite(x + y + z)) return false;
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
        m_6853_(onGround);
        return true;
    }
}

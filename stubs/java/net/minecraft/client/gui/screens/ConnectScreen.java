// Stand-in for Minecraft 1.20.1's ConnectScreen: joins a server over a socket (here a stand-in world
// opened with -Dstandin.lanPort, see IntegratedServer). startConnecting (the launcher's --connect) shows
// no screen: it sends the name and offline UUID, waits for the server's first teleport and joins the
// world with a ClientPacketListener whose ServerLink sends Connection frames; the mod channel's messages
// go through LocalConnection.connectRemote. The level is a flat floor view per dimension with the set
// blocks the server sends; other players come from the server's updates. When the server closes the
// connection the client goes back to the title screen.
package net.minecraft.client.gui.screens;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * This is not a Screen and shows no progress. Minecraft's ConnectScreen is a screen that takes a
 * parent screen and a server address and connects on a background thread.
 */
public class ConnectScreen {
    /** Connects to host:port as the offline player name and joins its world. */
    public static void startConnecting(Minecraft minecraft, String host, int port, String name) throws IOException {
        // The player's UUID is always the offline UUID derived from the name, with no session
        // profile or authentication as in Minecraft.
        UUID id = IntegratedServer.offlineId(name);
        SocketLink link = new SocketLink(minecraft);
        ClientPacketListener listener = new ClientPacketListener(link);
        link.listener = listener;
        listener.addPlayer(new PlayerInfo(id));
        // A plain socket with the stub's own typed frames carries the traffic, instead of
        // Minecraft's Netty connection and packet protocol.
        link.connection = new Connection(new Socket(host, port), "Server connection", link::frame, link::closed);
        LocalConnection.connectRemote((channel, bytes) -> link.connection.send(Connection.CHANNEL, out -> {
            out.writeUTF(channel.toString());
            out.writeInt(bytes.length);
            out.write(bytes);
        }));
        link.connection.send(Connection.HELLO, out -> {
            out.writeUTF(name);
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        });
        try {
            if (!link.joined.await(10, TimeUnit.SECONDS) || link.teleport == null) throw new IOException("Could not join " + host + ":" + port);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        ClientLevel level = new ClientLevel(listener, link.teleport.level());
        minecraft.setLevel(listener, level, new LocalPlayer(level, id, name));
    }

    private static final class SocketLink implements ClientPacketListener.ServerLink {
        private final Minecraft minecraft;
        private final CountDownLatch joined = new CountDownLatch(1);
        private final Queue<Component> chat = new ConcurrentLinkedQueue<>();
        private final Map<String, ClientLevel> levels = new ConcurrentHashMap<>();
        private volatile Map<UUID, RemotePlayer> others = Map.of();
        private volatile ServerPlayer.Teleport teleport;
        private volatile String status = "";
        private ClientPacketListener listener;
        private Connection connection;

        SocketLink(Minecraft minecraft) { this.minecraft = minecraft; }

        private ClientLevel level(String dimension, int floorTop) {
            return levels.computeIfAbsent(dimension, d -> new ClientLevel(listener,
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(d)), floorTop));
        }

        /** On the connection's reader thread. */
        private void frame(int type, DataInputStream in) throws IOException {
            switch (type) {
                case Connection.CHANNEL -> {
                    SimpleChannel channel = SimpleChannel.named(new ResourceLocation(in.readUTF()));
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    if (channel != null) channel.receive(bytes, null, LocalConnection.CLIENT_EXECUTOR);
                }
                case Connection.CHAT -> chat.add(Component.m_237113_(in.readUTF()));
                case Connection.TELEPORT -> {
                    long id = in.readLong();
                    ClientLevel level = level(in.readUTF(), in.readInt());
                    teleport = new ServerPlayer.Teleport(id, level, in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
                    joined.countDown();
                }
                case Connection.PLAYERS -> {
                    Map<UUID, RemotePlayer> old = others, now = new HashMap<>();
                    for (int i = in.readInt(); i > 0; i--) {
                        UUID id = new UUID(in.readLong(), in.readLong());
                        String name = in.readUTF();
                        ClientLevel level = level(in.readUTF(), Integer.MIN_VALUE);
                        RemotePlayer player = old.get(id);
                        if (player == null || player.m_9236_() != level) player = new RemotePlayer(level, id, name);
                        player.m_6034_(in.readDouble(), in.readDouble(), in.readDouble());
                        player.m_146922_(in.readFloat());
                        player.m_146926_(in.readFloat());
                        player.m_21153_(in.readFloat());
                        now.put(id, player);
                        if (!old.containsKey(id)) listener.addPlayer(new PlayerInfo(id));
                    }
                    for (UUID id : old.keySet()) if (!now.containsKey(id)) listener.removePlayer(id);
                    others = now;
                }
                case Connection.STATUS -> status = in.readUTF();
                case Connection.BLOCKS -> {
                    ClientLevel level = levels.get(in.readUTF());
                    Map<Long, BlockState> blocks = new HashMap<>();
                    for (int i = in.readInt(); i > 0; i--) {
                        long pos = in.readLong();
                        blocks.put(pos, BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(in.readUTF())).m_49966_());
                    }
                    if (level != null) level.replaceBlocks(blocks);
                }
                default -> {}
            }
        }

        private void closed() {
            joined.countDown();
            System.out.println("[Client] Disconnected from the server");
            minecraft.execute(() -> {
                if (minecraft.m_91403_() == listener) minecraft.m_91320_(null);
            });
        }

        @Override public void sendCommand(String command) { connection.send(Connection.COMMAND, out -> out.writeUTF(command)); }

        @Override public void disconnect() {
            LocalConnection.disconnect();
            connection.close();
        }

        @Override public void tick() {
            for (Component message; (message = chat.poll()) != null; ) minecraft.receiveChat(message);
        }

        @Override public ServerPlayer.Teleport teleport() { return teleport; }

        @Override public void moved(long teleportId, double x, double y, double z, float yaw, float pitch, boolean onGround) {
            connection.send(Connection.MOVE, out -> {
                out.writeLong(teleportId);
                out.writeDouble(x); out.writeDouble(y); out.writeDouble(z);
                out.writeFloat(yaw); out.writeFloat(pitch);
                out.writeBoolean(onGround);
            });
        }

        @Override public void useItemOn(BlockPos pos) { connection.send(Connection.PLACE, out -> out.writeLong(pos.m_121878_())); }

        @Override public void startDestroyBlock(BlockPos pos) { connection.send(Connection.BREAK, out -> out.writeLong(pos.m_121878_())); }

        @Override public void attack(UUID target) {
            connection.send(Connection.ATTACK, out -> { out.writeLong(target.getMostSignificantBits()); out.writeLong(target.getLeastSignificantBits()); });
        }

        @Override public void drop() { connection.send(Connection.DROP, out -> {}); }

        @Override public List<? extends Player> others() {
            ServerPlayer.Teleport t = teleport;
            return others.values().stream().filter(p -> t != null && p.m_9236_() == t.level()).toList();
        }

        @Override public String status() { return status; }
    }
}

// Stand-in for Minecraft 1.20.1's IntegratedServer: the server a singleplayer world runs on, in the
// client's process. startSingleplayer (the title screen's "Singleplayer") opens <game>/saves/world,
// starts the server, joins the local player "Dev" (a fixed offline UUID, so saved data follows it from
// run to run), with a stack of stone to place and toss, and gives the client its connection, level and
// player.
//
// -Dstandin.lanPort=N also serves the world on 127.0.0.1:N (as "Open to LAN" does, but loopback only):
// `Main --connect 127.0.0.1:N --name Alex` (see ConnectScreen) joins another client process as a player
// with permission level 2. Over the socket (Connection frames) go the mod channel's message bytes both
// ways and what the in-process Link carries: commands (feedback as chat), teleports, movement reports,
// place/break, punch, toss, leaving; the server also sends the other players, a status line and the
// set blocks of the player's level (its client sees a flat floor view plus those). Closing the
// socket logs the player out; stopping the server closes every socket.
package net.minecraft.client.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Serves two kinds of client through the same helpers: the host's in-process Link and one
 * RemoteClient per accepted socket, each tied to a ServerPlayer. Movement, place, break, punch and
 * toss are queued with execute for the server's thread, while runCommand is called directly on the
 * caller's thread. A RemoteClient ignores frames until a HELLO creates its player and starts its
 * push thread; after that, a repeated HELLO falls to the ignored default case. The game's
 * IntegratedServer instead talks to LAN clients in the real Minecraft protocol, not in these
 * frames.
 */
public class IntegratedServer extends MinecraftServer {
    private static final String NAME = "Dev";
    private static final Item STONE = new Item(new ResourceLocation("minecraft", "stone"));
    private final List<Connection> lanClients = new CopyOnWriteArrayList<>();
    private volatile ServerSocket lan;

    public IntegratedServer(File gameDirectory, Path worldDirectory) {
        super(gameDirectory, worldDirectory);
    }

    /** The offline-mode UUID of a player name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the world and joins this client to it. */
    public static void startSingleplayer(Minecraft minecraft) {
        IntegratedServer server = new IntegratedServer(minecraft.f_91069_, minecraft.f_91069_.toPath().resolve("saves").resolve("world"));
        server.start();
        UUID id = offlineId(NAME);
        ServerPlayer player = server.joinLocal(NAME, id);
        server.execute(() -> player.m_150109_().m_36054_(new ItemStack(STONE, 64)));
        ClientPacketListener connection = new ClientPacketListener(server.new Link(minecraft, player));
        connection.addPlayer(new PlayerInfo(id));
        Integer lanPort = Integer.getInteger("standin.lanPort");
        if (lanPort != null) server.openToLan(lanPort, connection);
        ClientLevel level = new ClientLevel(connection, player.m_9236_());
        LocalPlayer local = new LocalPlayer(level, id, NAME);
        minecraft.setLevel(connection, level, local);
    }

    /** The client's end of the in-process connection for one player. */
    private final class Link implements ClientPacketListener.ServerLink {
        private final Minecraft minecraft;
        private final ServerPlayer player;

        Link(Minecraft minecraft, ServerPlayer player) { this.minecraft = minecraft; this.player = player; }

        @Override public void sendCommand(String command) { runCommand(player, command); }

        @Override public void disconnect() {
            leave(player);
            stop();
        }

        @Override public void tick() {
            for (Component message : player.messages()) minecraft.receiveChat(message);
        }

        @Override public ServerPlayer.Teleport teleport() { return player.lastTeleport(); }

        @Override public void moved(long teleportId, double x, double y, double z, float yaw, float pitch, boolean onGround) {
            execute(() -> player.clientMoved(teleportId, x, y, z, yaw, pitch, onGround));
        }

        @Override public void useItemOn(BlockPos pos) { execute(() -> placeBlock(player, pos, Blocks.f_50069_.m_49966_())); }

        @Override public void startDestroyBlock(BlockPos pos) { execute(() -> breakBlock(player, pos)); }

        @Override public void attack(UUID id) { execute(() -> punch(player, id)); }

        @Override public void drop() { execute(() -> toss(player)); }

        @Override public List<? extends Player> others() {
            return player.m_284548_().m_6907_().stream().filter(p -> p != player).toList();
        }

        @Override public String status() { return IntegratedServer.status(player); }
    }

    /** A punch: AttackEntityEvent, then (unless the target is invulnerable) LivingAttackEvent; 1 damage. */
    private void punch(ServerPlayer player, UUID id) {
        ServerPlayer target = m_6846_().m_11259_(id);
        if (target == null || target == player || MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) return;
        if (target.m_20147_() || MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(target, new DamageSource("player", player), 1f))) return;
        // Health drops by exactly one, with no armor, hurt cooldown or knockback, unlike the
        // game's attack, which passes the damage through hurt.
        target.m_21153_(target.m_21223_() - 1f);
    }

    /** Tosses one item of the selected stack: ItemTossEvent (the stand-in keeps no item entities in the world). */
    private void toss(ServerPlayer player) {
        ItemStack held = player.m_150109_().m_36056_();
        if (held.m_41619_()) return;
        ItemStack one = new ItemStack(held.m_41720_(), 1);
        held.m_41764_(held.m_41613_() - 1);
        MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20188_() - 0.3, player.m_20189_(), one), player));
    }

    private static String status(ServerPlayer player) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) count += player.m_150109_().m_8020_(i).m_41613_();
        return "Health " + player.m_21223_() + "  Held " + player.m_150109_().m_36056_() + "  Stone in inventory " + count;
    }

    /** Listens on 127.0.0.1:port; each connection becomes a RemoteClient. */
    private void openToLan(int port, ClientPacketListener host) {
        try {
            lan = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            System.err.println("[Server] Cannot open to LAN on port " + port + ": " + e);
            return;
        }
        System.out.println("[Server] Open to LAN on 127.0.0.1:" + port);
        Thread accept = new Thread(() -> {
            while (!lan.isClosed()) {
                try {
                    Socket socket = lan.accept();
                    new RemoteClient(socket, host);
                } catch (IOException e) {
                    if (!lan.isClosed()) System.err.println("[Server] LAN accept failed: " + e);
                }
            }
        }, "LAN listener");
        accept.setDaemon(true);
        accept.start();
    }

    @Override public void stop() {
        ServerSocket socket = lan;
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
        for (Connection client : lanClients) client.close();
        super.stop();
    }

    /** The server's end of a client joined over the socket (see the file comment). */
    private final class RemoteClient {
        private final Connection connection;
        private final ClientPacketListener host;
        private volatile ServerPlayer player;

        RemoteClient(Socket socket, ClientPacketListener host) throws IOException {
            this.host = host;
            connection = new Connection(socket, "LAN client " + socket.getPort(), this::frame, this::closed);
            lanClients.add(connection);
        }

        private void frame(int type, DataInputStream in) throws IOException {
            ServerPlayer p = player;
            if (type == Connection.HELLO && p == null) {
                String name = in.readUTF();
                UUID id = new UUID(in.readLong(), in.readLong());
                p = join(name, id, 2);
                p.remoteClient = (channel, bytes) -> connection.send(Connection.CHANNEL, out -> {
                    out.writeUTF(channel.toString());
                    out.writeInt(bytes.length);
                    out.write(bytes);
                });
                player = p;
                host.addPlayer(new PlayerInfo(id));
                System.out.println("[Server] " + name + " joined over LAN");
                Thread pusher = new Thread(this::push, "LAN push " + name);
                pusher.setDaemon(true);
                pusher.start();
                return;
            }
            if (p == null) return;
            ServerPlayer sender = p;
            switch (type) {
                case Connection.CHANNEL -> {
                    SimpleChannel channel = SimpleChannel.named(new ResourceLocation(in.readUTF()));
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    if (channel != null) channel.receive(bytes, sender, IntegratedServer.this::execute);
                }
                case Connection.COMMAND -> runCommand(sender, in.readUTF());
                case Connection.MOVE -> {
                    long teleport = in.readLong();
                    double x = in.readDouble(), y = in.readDouble(), z = in.readDouble();
                    float yaw = in.readFloat(), pitch = in.readFloat();
                    boolean onGround = in.readBoolean();
                    execute(() -> sender.clientMoved(teleport, x, y, z, yaw, pitch, onGround));
                }
                case Connection.PLACE -> { BlockPos pos = BlockPos.m_122022_(in.readLong()); execute(() -> placeBlock(sender, pos, Blocks.f_50069_.m_49966_())); }
                case Connection.BREAK -> { BlockPos pos = BlockPos.m_122022_(in.readLong()); execute(() -> breakBlock(sender, pos)); }
                case Connection.ATTACK -> { UUID target = new UUID(in.readLong(), in.readLong()); execute(() -> punch(sender, target)); }
                case Connection.DROP -> execute(() -> toss(sender));
                default -> {}
            }
        }

        /** Every 50 ms: chat and a new teleport; every half second the other players, status and set blocks. */
        private void push() {
            ServerPlayer p = player;
            long sentTeleport = -1;
            Map<Long, BlockState> sentBlocks = null;
            for (int n = 0; connection.isOpen(); n++) {
                for (Component message : p.messages()) connection.send(Connection.CHAT, out -> out.writeUTF(message.getString()));
                ServerPlayer.Teleport t = p.lastTeleport();
                if (t.id() != sentTeleport) {
                    sentTeleport = t.id();
                    sentBlocks = null;
                    connection.send(Connection.TELEPORT, out -> {
                        out.writeLong(t.id());
                        out.writeUTF(t.level().m_46472_().m_135782_().toString());
                        out.writeInt(t.level().floorTop());
                        out.writeDouble(t.x()); out.writeDouble(t.y()); out.writeDouble(t.z());
                        out.writeFloat(t.yaw()); out.writeFloat(t.pitch());
                    });
                }
                // The game sends each block change and entity move as it happens. Here the whole
                // player list and the status are resent every tenth pass, and so is the full
                // set-block snapshot when it differs from the last one sent or a teleport has
                // cleared it.
                if (n % 10 == 0) {
                    List<ServerPlayer> others = m_6846_().m_11314_().stream().filter(o -> o != p).toList();
                    connection.send(Connection.PLAYERS, out -> {
                        out.writeInt(others.size());
                        for (ServerPlayer o : others) {
                            out.writeLong(o.m_20148_().getMostSignificantBits()); out.writeLong(o.m_20148_().getLeastSignificantBits());
                            out.writeUTF(o.m_6302_());
                            out.writeUTF(o.m_9236_().m_46472_().m_135782_().toString());
                            out.writeDouble(o.m_20185_()); out.writeDouble(o.m_20186_()); out.writeDouble(o.m_20189_());
                            out.writeFloat(o.m_146908_()); out.writeFloat(o.m_146909_()); out.writeFloat(o.m_21223_());
                        }
                    });
                    connection.send(Connection.STATUS, out -> out.writeUTF(status(p)));
                    Level level = p.m_9236_();
                    Map<Long, BlockState> blocks = new HashMap<>(level.changedBlocks());
                    if (!blocks.equals(sentBlocks)) {
                        sentBlocks = blocks;
                        connection.send(Connection.BLOCKS, out -> {
                            out.writeUTF(level.m_46472_().m_135782_().toString());
                            out.writeInt(blocks.size());
                            for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
                                out.writeLong(e.getKey());
                                out.writeUTF(BuiltInRegistries.f_256975_.m_7981_(e.getValue().m_60734_()).toString());
                            }
                        });
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }

        private void closed() {
            lanClients.remove(connection);
            ServerPlayer p = player;
            if (p == null) return;
            p.remoteClient = null;
            host.removePlayer(p.m_20148_());
            leave(p);
            System.out.println("[Server] " + p.m_6302_() + " left over LAN");
        }
    }
}

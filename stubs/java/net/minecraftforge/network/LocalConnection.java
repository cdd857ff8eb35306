// Stand-in for the game's client connection to the integrated server (no counterpart class in Forge).
// The client stand-in uses it as follows:
//   LocalConnection.connect(serverPlayer)  after joining: sendToServer messages now come from that
//                                          player, and to-client messages for it are queued here;
//   LocalConnection.runClientWork()        each frame/tick on the client thread: runs the queued
//                                          to-client work (handlers' enqueueWork), oldest first;
//   LocalConnection.disconnect()           on leaving: drops the connection and anything queued;
//   LocalConnection.connectRemote(sink)    a client joined to a server over a socket: sendToServer
//                                          hands (channel, bytes) to the sink; to-client messages
//                                          from the socket run their work through runClientWork too.
// Without a connection, sendToServer drops the message.
package net.minecraftforge.network;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class LocalConnection {
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_WORK = new ConcurrentLinkedQueue<>();
    /** The client-thread executor: queues work for runClientWork. */
    public static final Executor CLIENT_EXECUTOR = CLIENT_WORK::add;
    private static volatile ServerPlayer player;
    private static volatile BiConsumer<ResourceLocation, byte[]> remoteServer;

    public static void connect(ServerPlayer serverPlayer) {
        disconnect();
        player = serverPlayer;
        serverPlayer.clientWork = CLIENT_EXECUTOR;
    }

    public static void disconnect() {
        ServerPlayer old = player;
        if (old != null && old.clientWork == CLIENT_EXECUTOR) old.clientWork = null;
        player = null;
        remoteServer = null;
        CLIENT_WORK.clear();
    }

    public static void connectRemote(BiConsumer<ResourceLocation, byte[]> server) {
        disconnect();
        remoteServer = server;
    }

    /** Where to-server messages go when joined over a socket, or null. */
    public static BiConsumer<ResourceLocation, byte[]> remoteServer() { return remoteServer; }

    /** The connected server player, or null. */
    public static ServerPlayer player() { return player; }

    /** Runs the queued to-client work; returns how many tasks ran. */
    public static int runClientWork() {
        int n = 0;
        for (Runnable r; (r = CLIENT_WORK.poll()) != null; n++) r.run();
        return n;
    }

    private LocalConnection() {}
}

// Stand-in for Forge 47's SimpleChannel, in process. A message is written to bytes (a discriminator
// byte, then its encoder) and read back by its decoder on the "network" (the sending thread), then
// its handler runs with a Context whose enqueueWork runs on the receiving side's main thread: the
// server thread (MinecraftServer.execute) for to-server messages, the player's client executor
// (ServerPlayer.clientWork, see LocalConnection) for to-client ones. Messages without a connection
// are dropped. Over a socket (a client joined "Open to LAN", see IntegratedServer) the bytes travel as
// they are: to-client ones for a player with a remoteClient, to-server ones through
// LocalConnection.remoteServer(); the other end hands them to receive() of the channel of that name.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Codec<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; CHANNELS.put(name, this); }

    /** The channel of that name, or null. */
    public static SimpleChannel named(ResourceLocation name) { return CHANNELS.get(name); }

    public synchronized <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                                 Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255 || byId.containsKey(index)) throw new IllegalArgumentException("Bad or duplicate message index " + index + " on " + name);
        Codec<M> codec = new Codec<>(index, type, encoder, decoder, handler, direction);
        byType.put(type, codec);
        byId.put(index, codec);
    }

    /** To the server, from the connected local player; dropped without a connection. */
    public <M> void sendToServer(M message) {
        ServerPlayer player = LocalConnection.player();
        BiConsumer<ResourceLocation, byte[]> remote = LocalConnection.remoteServer();
        if (player == null && remote != null) remote.accept(name, encode(message, NetworkDirection.PLAY_TO_SERVER));
        if (player == null) return;
        deliver(message, NetworkDirection.PLAY_TO_SERVER, player, player.f_8924_::execute);
    }

    /** To the target players that have a client attached. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            Executor client = player.clientWork;
            BiConsumer<ResourceLocation, byte[]> remote = player.remoteClient;
            if (remote != null) remote.accept(name, encode(message, NetworkDirection.PLAY_TO_CLIENT));
            else if (client != null) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null, client);
        }
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender, Executor receiver) {
        receive(encode(message, direction), sender, receiver);
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message, NetworkDirection direction) {
        Codec<M> codec;
        synchronized (this) { codec = (Codec<M>) byType.get(message.getClass()); }
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        if (codec.direction.isPresent() && codec.direction.get() != direction) {
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " is not for " + direction);
        }
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeByte(codec.id);
        codec.encoder.accept(message, out);
        byte[] wire = new byte[out.readableBytes()];
        out.readBytes(wire);
        return wire;
    }

    /** Decodes a message's bytes and runs its handler (its enqueueWork goes to receiver). */
    @SuppressWarnings("unchecked")
    public void receive(byte[] wire, ServerPlayer sender, Executor receiver) {
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(wire));
        Codec<Object> decoderCodec;
        synchronized (this) { decoderCodec = (Codec<Object>) byId.get(in.readByte() & 0xFF); }
        Object decoded = decoderCodec.decoder.apply(in);
        NetworkEvent.Context context = new NetworkEvent.Context(sender, receiver);
        decoderCodec.handler.accept(decoded, () -> context);
    }
}

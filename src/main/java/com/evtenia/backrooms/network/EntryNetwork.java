/*
 * Defines the typed messages exchanged between client and server for a session, and registers
 * their encoders, decoders and handlers on one Forge SimpleChannel. register wires every type and
 * stores the server-side handler, clientReceiver stores the client-side handler, and the two send
 * methods push messages either way. Incoming packets are handed to the game thread through
 * enqueueWork before reaching whichever receiver is stored at that moment, so both receivers are
 * static state shared by all handlers. Message ids come from the order of calls inside register.
 */
package com.evtenia.backrooms.network;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class EntryNetwork {
    /**
     * Upper bound of 131072 bytes on a Snapshot state array; the encoder throws above it and the
     * decoder passes it as its read limit.
     */
    public static final int MAX_SNAPSHOT_BYTES = 128 * 1024;
    /**
     * Both version predicates accept only this exact string, so a peer whose channel reports any
     * other string fails the channel check.
     */
    private static final String PROTOCOL = "journey-6";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("backrooms", "journey"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /**
     * No-op defaults mean messages that arrive before a receiver is installed are silently
     * dropped.
     */
    private static ServerReceiver serverReceiver = (player, message) -> {};
    private static ClientReceiver clientReceiver = message -> {};
    /**
     * Keeps register from adding the message types twice when it is called again just to replace
     * serverReceiver.
     */
    private static boolean registered;

    public sealed interface ClientMessage permits Activity, Ready, Input, Interact, ExitRequest, Respawn, OpeningFinished {}
    public sealed interface ServerMessage permits Enter, Snapshot, Exit, Falling, Opening {}

    public record Opening(UUID token, boolean active) implements ServerMessage {}
    public record OpeningFinished(UUID token) implements ClientMessage {}
    public record Falling(boolean active) implements ServerMessage {}

    public record Activity(boolean normalPlay, float pushX, float pushZ) implements ClientMessage {}

    public record Ready(UUID token, boolean assetsReady, String mapHash) implements ClientMessage {}

    /**
     * buttons is a bit set of the flags below; for example JUMP | SPRINT is 3 and CRAWL |
     * FLASHLIGHT is 12.
     */
    public record Input(
            UUID token,
            long sequence,
            float forward,
            float strafe,
            int buttons,
            double yaw,
            double pitch) implements ClientMessage {
        public static final int JUMP = 1;
        public static final int SPRINT = 1 << 1;
        public static final int CRAWL = 1 << 2;
        public static final int FLASHLIGHT = 1 << 3;
        public static final int BURST = 1 << 4;

        /**
         * False if either movement axis or either angle is NaN or infinite; sequence and buttons
         * are integers and need no such check.
         */
        public boolean finite() {
            return Float.isFinite(forward)
                    && Float.isFinite(strafe)
                    && Double.isFinite(yaw)
                    && Double.isFinite(pitch);
        }
    }

    public record Interact(UUID token) implements ClientMessage {}
    public record ExitRequest(UUID token) implements ClientMessage {}
    public record Respawn(UUID token) implements ClientMessage {}

    public record Enter(
            UUID token,
            String mapHash,
            String cause,
            boolean resume,
            boolean playCinematic) implements ServerMessage {}

    public record Snapshot(
            UUID token,
            long serverTick,
            byte[] state) implements ServerMessage {}

    public record Exit(UUID token, boolean completed, String reason) implements ServerMessage {}

    @FunctionalInterface
    public interface ServerReceiver {
        void receive(ServerPlayer player, ClientMessage message);
    }

    @FunctionalInterface
    public interface ClientReceiver {
        void receive(ServerMessage message);
    }

    /**
     * Each call replaces serverReceiver, but only the first registers the types. Ids count up from
     * 0 in call order: Activity 0 through Respawn 5, Enter 6 through Opening 10, and
     * OpeningFinished 11. Adding or moving a line shifts the ids of every later type, so both
     * sides must run the same list.
     */
    public static void register(ServerReceiver receiver) {
        serverReceiver = Objects.requireNonNull(receiver);
        if (registered) return;
        registered = true;
        int id = 0;
        c2s(id++, Activity.class, (m, b) -> {
            b.writeBoolean(m.normalPlay);
            b.writeFloat(m.pushX);
            b.writeFloat(m.pushZ);
        }, b -> new Activity(b.readBoolean(), b.readFloat(), b.readFloat()));
        // Each encoder writes fields in the order its decoder reads them, with the same string
        // length caps (64 for mapHash here), so the two lambdas must change together.
        c2s(id++, Ready.class, (m, b) -> {
            b.m_130077_(m.token);
            b.writeBoolean(m.assetsReady);
            b.m_130072_(m.mapHash, 64);
        }, b -> new Ready(b.m_130259_(), b.readBoolean(), b.m_130136_(64)));
        c2s(id++, Input.class, (m, b) -> {
            b.m_130077_(m.token);
            b.writeLong(m.sequence);
            b.writeFloat(m.forward);
            b.writeFloat(m.strafe);
            b.m_130130_(m.buttons);
            b.writeDouble(m.yaw);
            b.writeDouble(m.pitch);
        }, b -> new Input(
                b.m_130259_(),
                b.readLong(),
                b.readFloat(),
                b.readFloat(),
                b.m_130242_(),
                b.readDouble(),
                b.readDouble()));
        c2s(id++, Interact.class, (m, b) -> b.m_130077_(m.token), b -> new Interact(b.m_130259_()));
        c2s(id++, ExitRequest.class, (m, b) -> b.m_130077_(m.token), b -> new ExitRequest(b.m_130259_()));
        c2s(id++, Respawn.class, (m, b) -> b.m_130077_(m.token), b -> new Respawn(b.m_130259_()));
        s2c(id++, Enter.class, (m, b) -> {
            b.m_130077_(m.token);
            b.m_130072_(m.mapHash, 64);
            b.m_130072_(m.cause, 32);
            b.writeBoolean(m.resume);
            b.writeBoolean(m.playCinematic);
        }, b -> new Enter(
                b.m_130259_(),
                b.m_130136_(64),
                b.m_130136_(32),
                b.readBoolean(),
                b.readBoolean()));
        s2c(id++, Snapshot.class, (m, b) -> {
            // The size check throws before any byte is written, so an oversized state never goes
            // out partly encoded.
            if (m.state.length > MAX_SNAPSHOT_BYTES) {
                throw new IllegalArgumentException("Excessive session snapshot");
            }
            b.m_130077_(m.token);
            b.writeLong(m.serverTick);
            b.m_130087_(m.state);
        }, b -> new Snapshot(b.m_130259_(), b.readLong(), b.m_130101_(MAX_SNAPSHOT_BYTES)));
        s2c(id++, Exit.class, (m, b) -> {
            b.m_130077_(m.token);
            b.writeBoolean(m.completed);
            b.m_130072_(m.reason, 128);
        }, b -> new Exit(b.m_130259_(), b.readBoolean(), b.m_130136_(128)));
        s2c(id++, Falling.class, (m, b) -> b.writeBoolean(m.active), b -> new Falling(b.readBoolean()));
        s2c(id++, Opening.class, (m, b) -> {
            b.m_130077_(m.token);
            b.writeBoolean(m.active);
        }, b -> new Opening(b.m_130259_(), b.readBoolean()));
        // The last registration uses id without incrementing, as no type follows it.
        c2s(id, OpeningFinished.class, (m, b) -> b.m_130077_(m.token), b -> new OpeningFinished(b.m_130259_()));
    }

    private static <M extends ClientMessage> void c2s(int id, Class<M> type,
                                                      BiConsumer<M, FriendlyByteBuf> encoder,
                                                      Function<FriendlyByteBuf, M> decoder) {
        // The sender is read on the network thread, then the receive call is queued for the game
        // thread; a packet with no sending player is dropped there. The packet is marked handled
        // at once, not after the queued work runs.
        CHANNEL.registerMessage(id, type, encoder, decoder, (m, supplier) -> {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            context.enqueueWork(() -> {
                if (player != null) serverReceiver.receive(player, m);
            });
            context.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    private static <M extends ServerMessage> void s2c(int id, Class<M> type,
                                                      BiConsumer<M, FriendlyByteBuf> encoder,
                                                      Function<FriendlyByteBuf, M> decoder) {
        CHANNEL.registerMessage(id, type, encoder, decoder, (m, supplier) -> {
            NetworkEvent.Context context = supplier.get();
            // clientReceiver is read when the queued work runs, not when the packet arrives, so a
            // receiver swapped in between still gets the message.
            context.enqueueWork(() -> clientReceiver.receive(m));
            context.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Rejects null, so clientReceiver always holds a callable handler.
     */
    public static void clientReceiver(ClientReceiver receiver) {
        clientReceiver = Objects.requireNonNull(receiver);
    }

    /**
     * Client-side call that routes a ClientMessage to the server, where the c2s handler passes it
     * to serverReceiver.
     */
    public static void send(ClientMessage message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * Server-side call that targets exactly one player's connection.
     */
    public static void send(ServerPlayer player, ServerMessage message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    private EntryNetwork() {}
}

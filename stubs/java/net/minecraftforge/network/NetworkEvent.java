// Stand-in for Forge 47's NetworkEvent: only its Context, handed to message handlers.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final Executor receivingThread;

        public Context(ServerPlayer sender, Executor receivingThread) {
            this.sender = sender; this.receivingThread = receivingThread;
        }

        /** The sending player on the server side; null on the client side. */
        public ServerPlayer getSender() { return sender; }
        /** Runs the work on the receiving side's main thread (server thread, or the client pump). */
        public CompletableFuture<Void> enqueueWork(Runnable work) { return CompletableFuture.runAsync(work, receivingThread); }
        /** Nothing in the stand-in reads whether a packet was handled. */
        public void setPacketHandled(boolean handled) {}
    }
}

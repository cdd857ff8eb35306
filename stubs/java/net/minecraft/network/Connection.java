// Stand-in for Minecraft 1.20.1's Connection: one end of a client-server connection over TCP. The stand-in
// sends length-prefixed frames (an int length, then a type byte and the fields written by DataOutput);
// a reader thread hands each frame, as a DataInput positioned after the type, to the handler, and runs
// onClose once when the socket closes (either end, or an error).
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class Connection {
    /** Frame types; CHANNEL carries a mod channel message (name, then the channel's bytes). */
    public static final int HELLO = 0, CHANNEL = 1, COMMAND = 2, MOVE = 3, PLACE = 4, BREAK = 5, ATTACK = 6, DROP = 7,
            CHAT = 8, TELEPORT = 9, PLAYERS = 10, STATUS = 11, BLOCKS = 12;

    public interface Fields { void write(DataOutputStream out) throws IOException; }
    public interface Handler { void frame(int type, DataInputStream in) throws IOException; }

    private final Socket socket;
    private final DataOutputStream out;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Runnable onClose;

    public Connection(Socket socket, String name, Handler handler, Runnable onClose) throws IOException {
        this.socket = socket;
        this.onClose = onClose;
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                while (!closed.get()) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    DataInputStream fields = new DataInputStream(new ByteArrayInputStream(frame));
                    handler.frame(fields.readUnsignedByte(), fields);
                }
            } catch (IOException | RuntimeException e) {
                if (!closed.get() && !(e instanceof java.io.EOFException)) System.err.println("[" + name + "] Connection lost: " + e);
            }
            close();
        }, name);
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one frame; false once the connection is closed. */
    public boolean send(int type, Fields fields) {
        if (closed.get()) return false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream frame = new DataOutputStream(bytes);
            frame.writeByte(type);
            fields.write(frame);
            synchronized (out) {
                out.writeInt(bytes.size());
                bytes.writeTo(out);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public boolean isOpen() { return !closed.get(); }

    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        try { socket.close(); } catch (IOException ignored) {}
        onClose.run();
    }
}

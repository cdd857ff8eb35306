// Stand-in for Minecraft 1.20.1's NbtIo: reads and writes a CompoundTag in the binary tag format
// (big-endian; a root compound with an empty name), optionally gzipped.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    /** writeCompressed(tag, file) */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file.toPath()))))) {
            m_128941_(tag, out);
        }
    }

    /** readCompressed(file) */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file.toPath()))))) {
            return m_128928_(in);
        }
    }

    /** write(tag, out): a named root compound. */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.m_6434_(out);
    }

    /** read(in) */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) read(in, Tag.TAG_COMPOUND, 0);
    }

    private static Tag read(DataInput in, byte type, int depth) throws IOException {
        // Past depth 512 this stub throws IOException, whereas the game throws a RuntimeException
        // with this message.
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_BYTE: return new NumericTag(type, in.readByte());
            case Tag.TAG_SHORT: return new NumericTag(type, in.readShort());
            case Tag.TAG_INT: return new NumericTag(type, in.readInt());
            case Tag.TAG_LONG: return new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT: return new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE: return new NumericTag(type, in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[length(in)]; in.readFully(a); return new ArrayTag(type, a); }
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_LIST: {
                byte element = in.readByte(); int n = length(in);
                // The game throws a RuntimeException for a list with no element type, not
                // IOException.
                if (element == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(in, element, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    tag.m_128365_(key, read(in, t, depth + 1));
                }
                return tag;
            }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new ArrayTag(type, a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new ArrayTag(type, a); }
            default: throw new IOException("Invalid tag id " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        // The game has no fixed cap of 2^26 elements here; this stub rejects larger or negative
        // lengths with IOException.
        if (n < 0 || n > 1 << 26) throw new IOException("Bad tag length " + n);
        return n;
    }

    private NbtIo() {}
}

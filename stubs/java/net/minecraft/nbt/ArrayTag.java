// Stand-in for Minecraft 1.20.1's ByteArrayTag / IntArrayTag / LongArrayTag, as one class keyed by
// type id. The array is copied on copy().
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ArrayTag implements Tag {
    private final byte type;
    final Object array;

    ArrayTag(byte type, Object array) { this.type = type; this.array = array; }

    @Override public byte m_7060_() { return type; }
    @Override public ArrayTag m_6426_() {
        return new ArrayTag(type, switch (type) {
            case TAG_BYTE_ARRAY -> ((byte[]) array).clone();
            case TAG_INT_ARRAY -> ((int[]) array).clone();
            default -> ((long[]) array).clone();
        });
    }
    @Override public void m_6434_(DataOutput out) throws IOException {
        switch (type) {
            case TAG_BYTE_ARRAY -> { byte[] a = (byte[]) array; out.writeInt(a.length); out.write(a); }
            case TAG_INT_ARRAY -> { int[] a = (int[]) array; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            default -> { long[] a = (long[]) array; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ArrayTag t && t.type == type && Arrays.deepEquals(new Object[] {array}, new Object[] {t.array});
    }
    /**
     * Gives 31 plus Arrays.hashCode of the array; the game's array tags give Arrays.hashCode
     * alone.
     */
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[] {array}); }
    /**
     * Prints [1, 2] where the game prints SNBT such as [B;1B,2B].
     */
    @Override public String toString() {
        return type == TAG_BYTE_ARRAY ? Arrays.toString((byte[]) array) : type == TAG_INT_ARRAY ? Arrays.toString((int[]) array) : Arrays.toString((long[]) array);
    }
}

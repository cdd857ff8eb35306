// Stand-in for Minecraft 1.20.1's CompoundTag: named tags. Getters return the game's defaults
// (0, "", empty array, a fresh empty compound/list) when a key is missing or of another type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    /** getTagType */
    public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.m_7060_(); }

    /** contains(key, type) */
    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) return true;
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    /** put */
    public Tag m_128365_(String key, Tag tag) { if (tag == null) throw new NullPointerException("Null tag for " + key); return tags.put(key, tag); }
    /** putByte / putInt / putLong / putFloat / putDouble / putBoolean */
    public void m_128344_(String key, byte v) { tags.put(key, new NumericTag(TAG_BYTE, v)); }
    public void m_128405_(String key, int v) { tags.put(key, new NumericTag(TAG_INT, v)); }
    public void m_128356_(String key, long v) { tags.put(key, new NumericTag(TAG_LONG, v)); }
    public void m_128350_(String key, float v) { tags.put(key, new NumericTag(TAG_FLOAT, v)); }
    public void m_128347_(String key, double v) { tags.put(key, new NumericTag(TAG_DOUBLE, v)); }
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }
    /** putString / putByteArray / putIntArray / putUUID (as four ints) */
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    public void m_128382_(String key, byte[] v) { tags.put(key, new ArrayTag(TAG_BYTE_ARRAY, v)); }
    public void m_128385_(String key, int[] v) { tags.put(key, new ArrayTag(TAG_INT_ARRAY, v)); }
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    /** getByte / getInt / getLong / getFloat / getDouble / getBoolean */
    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7063_(); }
    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); }
    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.m_7046_(); }
    public float m_128457_(String key) { NumericTag n = number(key); return n == null ? 0f : n.m_7057_(); }
    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.m_7061_(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    /** getString */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }
    /** getByteArray / getIntArray */
    public byte[] m_128463_(String key) { return m_128425_(key, TAG_BYTE_ARRAY) ? (byte[]) ((ArrayTag) tags.get(key)).array : new byte[0]; }
    public int[] m_128465_(String key) { return m_128425_(key, TAG_INT_ARRAY) ? (int[]) ((ArrayTag) tags.get(key)).array : new int[0]; }
    /** hasUUID / getUUID */
    public boolean m_128403_(String key) { return m_128465_(key).length == 4; }
    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + a.length + ".");
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }
    /** getCompound */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getList(key, elementType): the list when its elements are of that type (or it is empty). */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    /** copy: deep */
    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }
    /** merge: copies the other's tags in, merging nested compounds. */
    public CompoundTag m_128391_(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(k, v.m_6426_());
        });
        return this;
    }

    @Override public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints Java Map text with key=value pairs, where the game's CompoundTag prints SNBT such as
     * {count:3}.
     */
    @Override public String toString() { return tags.toString(); }
}

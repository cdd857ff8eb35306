// Stand-in for Minecraft 1.20.1's NumericTag and its byte/short/int/long/float/double tags, as one
// class keyed by type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    private final byte type;
    private final Number value;

    NumericTag(byte type, Number value) { this.type = type; this.value = value; }

    @Override public byte m_7060_() { return type; }
    @Override public NumericTag m_6426_() { return this; }
    @Override public void m_6434_(DataOutput out) throws IOException {
        switch (type) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    /** getAsByte / getAsInt / getAsLong / getAsFloat / getAsDouble */
    public byte m_7063_() { return value.byteValue(); }
    public int m_7047_() { return value.intValue(); }
    public long m_7046_() { return value.longValue(); }
    public float m_7057_() { return value.floatValue(); }
    public double m_7061_() { return value.doubleValue(); }

    /**
     * Number.equals differs from the game's primitive == here: NaN equals NaN, and 0.0 does not
     * equal -0.0.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.type == type && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + type; }
    /**
     * The game's toString gives the SNBT form with a type suffix, such as 1b or 2.0d, not the bare
     * number.
     */
    @Override public String toString() { return String.valueOf(value); }
}

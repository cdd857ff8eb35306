// Stand-in for Minecraft 1.20.1's Tag: a node of named binary data. The type ids are the game's
// (1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound,
// 11 int[], 12 long[]; 99 in contains() means any number).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11,
            TAG_LONG_ARRAY = 12, TAG_ANY_NUMERIC = 99;

    /** getId */
    byte m_7060_();
    /** copy: a deep copy */
    Tag m_6426_();
    /** write: the payload only (no type or name) */
    void m_6434_(DataOutput out) throws IOException;
    /** getAsString */
    default String m_7916_() { return toString(); }
}

// Stand-in for Minecraft 1.20.1's AudioStream: decoded PCM read in chunks.
package net.minecraft.client.sounds;

import javax.sound.sampled.AudioFormat;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface AudioStream extends Closeable {
    /** getFormat */
    AudioFormat m_6206_();

    /** read: up to size bytes of PCM; an empty buffer at the end. */
    ByteBuffer m_7118_(int size) throws IOException;
}

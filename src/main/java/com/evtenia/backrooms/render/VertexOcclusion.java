/*
 * Reads a versioned binary cache holding one byte array per batch and accepts it only when the
 * SHA-256 of the whole model stream equals the stored digest. Counts are checked against the
 * caller's vertexCounts before each array is read, and the input must end exactly after the last
 * batch.
 */
package com.evtenia.backrooms.render;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Parses the vertex-visibility cache, checked against the SHA-256 digest of its model. */
public final class VertexOcclusion {
	private VertexOcclusion() {}

	public static byte[][] read(InputStream input, InputStream model, int[] vertexCounts) throws IOException {
		DataInputStream in = new DataInputStream(input);
		// The magic value and the version are both read as big-endian ints.
		if (in.readInt() != 0x4243414F || in.readInt() != 1) throw new IOException("Invalid vertex occlusion header");
		byte[] expected = in.readNBytes(32);
		if (expected.length != 32) throw new IOException("Truncated occlusion digest");
		MessageDigest digest;
		try { digest = MessageDigest.getInstance("SHA-256"); }
		catch (NoSuchAlgorithmException e) { throw new IOException(e); }
		byte[] buffer = new byte[8192];
		// The digest covers the whole model stream and consumes it to its end.
		for (int read; (read = model.read(buffer)) != -1; ) digest.update(buffer, 0, read);
		if (!MessageDigest.isEqual(expected, digest.digest())) {
			throw new IOException("Vertex occlusion belongs to a different GLB");
		}
		int batches = in.readInt();
		if (batches != vertexCounts.length || batches < 1 || batches > 64) {
			throw new IOException("Occlusion batch count mismatch");
		}
		byte[][] values = new byte[batches][];
		int total = 0;
		for (int i = 0; i < batches; i++) {
			int count = in.readInt();
			// A count of zero is accepted for any batch and yields an empty array; otherwise it
			// must equal that batch's vertex count, so {300, 0} passes for vertexCounts {300,
			// 120}. The running total is capped before any bytes are read.
			if (count < 0 || count > 500_000 || (count != 0 && count != vertexCounts[i])
					|| (total += count) > 1_000_000) {
				throw new IOException("Occlusion vertex count mismatch");
			}
			values[i] = in.readNBytes(count);
			if (values[i].length != count) throw new IOException("Truncated vertex occlusion");
		}
		// Any byte left after the last batch rejects the file.
		if (in.read() != -1) throw new IOException("Trailing vertex occlusion data");
		return values;
	}
}

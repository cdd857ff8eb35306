/*
 * Opens an RBMS mesh file read-only, checks the file header and every group header once in the
 * constructor, and keeps each group's payload offset, size and bounds. Later calls can then read
 * any group straight from its file position. The header bounds feed a SpatialIndex, which answers
 * box queries from memory without touching the file. readGroup reads, validates and slices one
 * group, and keeps decoded groups in an access-ordered map whose total payload bytes stay within
 * the budget given at construction. Reads and cache changes run under the instance lock, and after
 * close, readGroup fails.
 */
package com.evtenia.backrooms.engine.imported;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Random-access reader and bounded group-granular LRU cache for RBMS mesh groups. */
public final class IndexedMapGeometry implements AutoCloseable {
    /**
     * One group as described by its file header. offset is where its payload starts, just past the
     * 40-byte header, and bytes is the payload length: 32 per vertex plus 4 per index. The
     * accessor hands out a copy of bounds, while code in this class reads the field directly.
     */
    public record Group(int id, int material, int vertices, int indices, long offset,
                        long bytes, double[] bounds) {
        public double[] bounds() { return bounds.clone(); }
    }

    /**
     * Each accessor call returns a new read-only view with its own position, so callers sharing a
     * cached group neither write into it nor disturb each other's reads.
     */
    public record MeshData(FloatBuffer vertices, IntBuffer indices) {
        public FloatBuffer vertices() { return vertices.asReadOnlyBuffer(); }
        public IntBuffer indices() { return indices.asReadOnlyBuffer(); }
    }

    private final FileChannel channel;
    private final Group[] groups;
    private final SpatialIndex spatial;
    /**
     * Access-ordered (third argument true), so get moves a hit to the tail and iteration starts at
     * the least recently used group, which the eviction loop in readGroup relies on.
     */
    private final LinkedHashMap<Integer, MeshData> cache =
        new LinkedHashMap<>(64, 0.75f, true);
    private final long cacheBudget;
    private long cachedBytes;
    private boolean closed;

    public IndexedMapGeometry(Path file, long cacheBudget) throws IOException {
        // The budget is capped at 512 MiB. Zero is allowed and means no group is ever cached,
        // since every group has at least one vertex and so a positive size.
        if (cacheBudget < 0 || cacheBudget > (512L << 20))
            throw new IllegalArgumentException("Invalid geometry cache budget");
        this.cacheBudget = cacheBudget;
        channel = FileChannel.open(file, StandardOpenOption.READ);
        try {
            // The 16-byte file header holds four little-endian ints: magic, version, group count
            // and group header stride.
            ByteBuffer header = read(0, 16);
            if (header.getInt() != 0x534D4252 || header.getInt() != 1)
                throw new IOException("Unsupported RBMS file");
            int count = header.getInt(); int stride = header.getInt();
            if (count < 1 || count > 100_000 || stride != 32)
                throw new IOException("Invalid RBMS header");
            groups = new Group[count];
            long offset = 16, fileEnd = channel.size();
            double[][] boxes = new double[count][];
            for (int i = 0; i < count; i++) {
                // Each group is a 40-byte header (four ints, then six floats of bounds, three
                // minimums then three maximums) followed directly by its payload, so the next
                // header starts at offset + 40 + bytes.
                ByteBuffer gh = read(offset, 40);
                int id = gh.getInt(), material = gh.getInt();
                int vertices = gh.getInt(), indices = gh.getInt();
                if (id != i || material < 0 || vertices < 1 ||
                    indices < 3 || indices % 3 != 0)
                    throw new IOException("Invalid group header: " + i);
                // Computed in long so large counts cannot overflow; for example, 4 vertices and 6
                // indices give 128 + 24 = 152 bytes.
                long bytes = 32L * vertices + 4L * indices;
                // The 64 MiB cap also keeps bytes within int range for the cast in readGroup.
                // Subtracting from fileEnd instead of adding to offset avoids overflow while
                // rejecting a group that would run past the end of the file.
                if (bytes > 64L << 20 || offset > fileEnd - 40 - bytes)
                    throw new IOException("Truncated or excessive mesh group: " + i);
                double[] bounds = new double[6];
                for (int d = 0; d < 6; d++) bounds[d] = gh.getFloat();
                groups[i] = new Group(id, material, vertices, indices,
                    offset + 40, bytes, bounds);
                boxes[i] = bounds; offset += 40 + bytes;
            }
            // Groups must tile the file exactly, with nothing left after the last payload.
            if (offset != fileEnd) throw new IOException("Trailing data in RBMS file");
            spatial = new SpatialIndex(boxes);
        } catch (IOException | RuntimeException failure) {
            // The channel is opened before validation, so any failure, including
            // IllegalArgumentException from SpatialIndex on bad bounds, closes it before
            // rethrowing.
            channel.close(); throw failure;
        }
    }

    public int groupCount() { return groups.length; }
    public Group group(int id) { return groups[id]; }
    public double[] bounds() { return spatial.bounds(); }
    public int query(double x0, double y0, double z0, double x1, double y1, double z1,
                     int[] out) { return spatial.query(x0, y0, z0, x1, y1, z1, out); }
    public synchronized long cachedBytes() { return cachedBytes; }
    public synchronized int cachedGroups() { return cache.size(); }

    /**
     * Positional reads leave the channel's own position alone. The loop keeps reading at offset
     * plus the bytes already filled until the buffer is full, and a zero-byte read is treated as a
     * failure rather than retried.
     */
    private ByteBuffer read(long offset, int length) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            int n = channel.read(b, offset + b.position());
            if (n < 0) throw new IOException("Unexpected end of geometry file");
            if (n == 0) throw new IOException("Geometry read made no progress");
        }
        return b.flip();
    }

    /**
     * A cache hit is returned and marked most recently used. Otherwise the payload is read,
     * checked against the group header and cached if it fits. An id outside 0..groupCount()-1
     * fails with an array bounds exception.
     */
    public synchronized MeshData readGroup(int id) throws IOException {
        if (closed) throw new IOException("Map geometry has been closed");
        MeshData cached = cache.get(id); if (cached != null) return cached;
        Group g = groups[id]; ByteBuffer raw = read(g.offset, (int) g.bytes);
        // The payload is the vertex block (eight floats per vertex) followed by the index block.
        // Both duplicates share raw's bytes, and order is set again after slice because a slice
        // starts big-endian.
        ByteBuffer vb = raw.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        vb.limit(g.vertices * 32); FloatBuffer vertices =
            vb.slice().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        ByteBuffer ib = raw.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ib.position(g.vertices * 32); IntBuffer indices =
            ib.slice().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        // Every float of every vertex must be finite, not only the position floats.
        for (int i = 0; i < vertices.limit(); i++)
            if (!Float.isFinite(vertices.get(i)))
                throw new IOException("Non-finite vertex in group " + id);
        double[] bounds = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // Bounds are rebuilt only from vertices some index references, taking the first three
        // floats of each vertex as its position.
        for (int i = 0; i < indices.limit(); i++) {
            int vertex = indices.get(i);
            if (vertex < 0 || vertex >= g.vertices)
                throw new IOException("Invalid mesh index in group " + id);
            for (int axis = 0; axis < 3; axis++) {
                double value = vertices.get(vertex * 8 + axis);
                bounds[axis] = Math.min(bounds[axis], value);
                bounds[axis + 3] = Math.max(bounds[axis + 3], value);
            }
        }
        // Header floats widened to double compare exactly with vertex floats widened the same way,
        // so any difference fails the group.
        for (int axis = 0; axis < 6; axis++)
            if (bounds[axis] != g.bounds[axis])
                throw new IOException("Mesh bounds mismatch in group " + id);
        MeshData data = new MeshData(vertices.asReadOnlyBuffer(),
            indices.asReadOnlyBuffer());
        // A group larger than the whole budget is returned uncached, and nothing is evicted for
        // it.
        if (g.bytes <= cacheBudget) {
            // Evict least recently used groups until the new group fits the budget.
            Iterator<Map.Entry<Integer, MeshData>> it =
                cache.entrySet().iterator();
            // For example, with a budget of 100, 80 bytes cached and a 50-byte group, the oldest
            // entries are removed until at most 50 bytes remain cached.
            while (cachedBytes + g.bytes > cacheBudget && it.hasNext()) {
                int evicted = it.next().getKey();
                cachedBytes -= groups[evicted].bytes;
                it.remove();
            }
            cache.put(id, data);
            cachedBytes += g.bytes;
        }
        return data;
    }

    /**
     * Repeated calls do nothing. group, bounds and query keep working from memory after close.
     */
    @Override public synchronized void close() throws IOException {
        if (closed) return;
        closed = true; cache.clear(); cachedBytes = 0; channel.close();
    }
}

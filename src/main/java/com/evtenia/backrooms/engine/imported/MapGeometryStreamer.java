/*
 * Loads requested mesh groups on one daemon worker thread and holds the results until the caller
 * polls for them. The caller passes a near-to-far priority list to request. The worker picks the
 * nearest wanted group that is neither ready nor failed, and makes room in the byte budget by
 * evicting farther ready groups. It reads the group outside the lock, then files the result as
 * ready or as an error. All mutable fields are guarded by this object's lock, and notifyAll on it
 * wakes the worker whenever wanted, ready or closed changes.
 */
package com.evtenia.backrooms.engine.imported;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Background group streamer with a bounded queue of decoded meshes. */
public final class MapGeometryStreamer implements AutoCloseable {
    public record Loaded(int group, IndexedMapGeometry.MeshData data) {}
    private final IndexedMapGeometry geometry;
    private final long readyBudget;
    /**
     * Insertion order is priority order, nearest first; makeRoom walks it back to front to find
     * farther groups.
     */
    private final LinkedHashSet<Integer> wanted = new LinkedHashSet<>();
    private final LinkedHashMap<Integer, Loaded> ready = new LinkedHashMap<>();
    /**
     * Kept per group so poll can rethrow the failure; the worker skips a group while its error is
     * stored.
     */
    private final Map<Integer, IOException> errors = new HashMap<>();
    private final Thread worker;
    /**
     * Counted from each group's header payload size, not from the buffers themselves.
     */
    private long readyBytes;
    private boolean closed;

    public MapGeometryStreamer(IndexedMapGeometry geometry, long readyBudget) {
        if (readyBudget < 1 || readyBudget > (512L << 20))
            throw new IllegalArgumentException("Invalid ready queue budget");
        this.geometry = Objects.requireNonNull(geometry); this.readyBudget = readyBudget;
        worker = new Thread(this::work, "Backrooms map geometry"); worker.setDaemon(true); worker.start();
    }

    /**
     * Replaces the whole wanted list with the first 128 distinct ids, with duplicates skipped by
     * the set. Ready meshes and errors for groups no longer wanted are dropped, so a group
     * requested again after being dropped is loaded or retried afresh.
     */
    public synchronized void request(int[] nearToFar, int count) {
        if (closed) return;
        if (count < 0 || count > nearToFar.length) throw new IllegalArgumentException("Invalid request count");
        wanted.clear();
        for (int i = 0; i < count && wanted.size() < 128; i++) {
            int id = nearToFar[i];
            if (id < 0 || id >= geometry.groupCount()) throw new IllegalArgumentException("Invalid group id");
            wanted.add(id);
        }
        Iterator<Map.Entry<Integer, Loaded>> it = ready.entrySet().iterator();
        while (it.hasNext()) {
            int id = it.next().getKey();
            if (!wanted.contains(id)) {
                readyBytes -= geometry.group(id).bytes(); it.remove();
            }
        }
        errors.keySet().retainAll(wanted); notifyAll();
    }

    /**
     * A stored failure is rethrown before ready data is checked. Taking a mesh also removes the
     * group from wanted, so it is not loaded again until requested again.
     */
    public synchronized Loaded poll(int group) throws IOException {
        IOException failure = errors.get(group); if (failure != null) throw failure;
        Loaded loaded = ready.remove(group);
        if (loaded != null) { readyBytes -= geometry.group(group).bytes(); wanted.remove(group); notifyAll(); }
        return loaded;
    }

    public synchronized long readyBytes() { return readyBytes; }
    public synchronized int queuedGroups() { return wanted.size(); }

    /**
     * Called with the lock held. Evicts ready meshes from the far end of the priority order,
     * stopping at the candidate, so a nearer group is never evicted for a farther one. Nothing is
     * evicted when that would still not make room, or the farther groups would be read again and
     * evicted again without end.
     */
    private boolean makeRoom(int candidate, long bytes) {
        if (bytes <= readyBudget - readyBytes) return true;
        List<Integer> priority = new ArrayList<>(wanted);
        long farther = 0;
        // Sums ready bytes of the groups ranked after the candidate. For example, with a budget of
        // 100, candidate A of 30 bytes and ready B (40) and C (50) behind it: 10 bytes are free,
        // 90 are farther, so C is evicted and 60 free suffices.
        for (int i = priority.size() - 1; i >= 0 && priority.get(i) != candidate; i--)
            if (ready.containsKey(priority.get(i))) farther += geometry.group(priority.get(i)).bytes();
        if (bytes > readyBudget - readyBytes + farther) return false;
        for (int i = priority.size() - 1; i >= 0; i--) {
            int id = priority.get(i);
            if (id == candidate) break;
            if (ready.remove(id) != null) readyBytes -= geometry.group(id).bytes();
            if (bytes <= readyBudget - readyBytes) return true;
        }
        return false;
    }

    /**
     * The disk read runs outside the lock so request and poll are not blocked by it. Because
     * wanted can change meanwhile, a result is stored only if its group is still wanted.
     */
    private void work() {
        while (true) {
            int group = -1; IndexedMapGeometry.MeshData data = null; IOException failure = null;
            synchronized (this) {
                while (!closed && group < 0) {
                    for (int candidate : wanted) {
                        if (ready.containsKey(candidate) || errors.containsKey(candidate)) continue;
                        long bytes = geometry.group(candidate).bytes();
                        // A group that could not fit even an empty queue is failed at once instead
                        // of being picked forever.
                        if (bytes > readyBudget) { errors.put(candidate, new IOException("Mesh group exceeds streaming queue budget: " + candidate)); continue; }
                        if (makeRoom(candidate, bytes)) { group = candidate; break; }
                    }
                    // An interrupt ends the worker only when closed is set; otherwise the search
                    // simply runs again.
                    if (group < 0) try { wait(); } catch (InterruptedException interrupted) { if (closed) return; }
                }
                if (closed) return;
            }
            try { data = geometry.readGroup(group); }
            catch (IOException error) { failure = error; }
            catch (RuntimeException error) { failure = new IOException("Map group load failed", error); }
            synchronized (this) {
                if (closed) return;
                if (wanted.contains(group)) {
                    if (failure != null) errors.put(group, failure);
                    else { ready.put(group, new Loaded(group, data)); readyBytes += geometry.group(group).bytes(); }
                }
                notifyAll();
            }
        }
    }

    /**
     * Repeated calls do nothing. The geometry itself is not closed here, and a result from a read
     * still in progress is discarded because closed is checked first.
     */
    @Override public synchronized void close() {
        if (closed) return; closed = true; wanted.clear(); ready.clear(); errors.clear();
        readyBytes = 0; notifyAll(); worker.interrupt();
    }
}

/*
 * Decodes PNG files from one directory on a single background thread into RGBA byte arrays no
 * larger than a requested resolution. A caller submits a Key with request, polls the same Key
 * until its decode is done, and calls retain to drop keys it no longer needs; close cancels all of
 * it. The worker runs only decode, which reads directory and its Key but never jobs or closed, so
 * those are touched only by callers of the other methods.
 */
package com.evtenia.backrooms.render;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class ImportedTextureLoader implements AutoCloseable {
    private final Path directory;
    private final Set<String> allowed;
    /**
     * A single daemon thread with a three-slot queue; a full queue makes submit throw
     * RejectedExecutionException, which request turns into false.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(3),
            task -> { Thread thread = new Thread(task, "Backrooms map textures"); thread.setDaemon(true); return thread; });
    private final Map<Key, Future<Pixels>> jobs = new LinkedHashMap<>();
    private boolean closed;

    ImportedTextureLoader(Path directory, Set<String> allowed) { this.directory = directory; this.allowed = allowed; }

    boolean request(Key key) {
        // After close, for files outside allowed, or for resolutions outside 32 to 2048, the
        // answer is false and nothing is queued.
        if (closed || !allowed.contains(key.file) || key.resolution < 32 || key.resolution > 2048) return false;
        if (jobs.containsKey(key)) return true;
        // Finished but unpolled jobs still count toward this limit of three.
        if (jobs.size() >= 3) return false;
        try { jobs.put(key, worker.submit(() -> decode(key))); return true; } catch (RejectedExecutionException busy) { return false; }
    }

    Pixels poll(Key key) throws IOException {
        Future<Pixels> job = jobs.get(key);
        // Null means not requested, already consumed, or still running; a done job is removed
        // first, so its result or failure is returned once.
        if (job == null || !job.isDone()) return null;
        jobs.remove(key);
        try { return job.get(); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new IOException("Texture load interrupted", interrupted); }
        catch (ExecutionException | CancellationException failed) { throw new IOException("Texture decode failed: " + key.file, failed); }
    }

    Set<Key> pending() { return Set.copyOf(jobs.keySet()); }

    void retain(Set<Key> visible) {
        Iterator<Map.Entry<Key, Future<Pixels>>> iterator = jobs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Future<Pixels>> entry = iterator.next();
            // cancel(false) lets a running decode finish, but with its entry gone the result is
            // never returned.
            if (!visible.contains(entry.getKey())) { entry.getValue().cancel(false); iterator.remove(); }
        }
        // Drops cancelled tasks from the queue so they free its slots.
        worker.purge();
    }

    private Pixels decode(Key key) throws IOException {
        Path path = directory.resolve(key.file);
        // Checked on the resolved path's last segment before the file is opened.
        if (!path.getFileName().toString().matches("[a-f0-9]{64}\\.png")) throw new IOException("Invalid texture name");
        BufferedImage source;
        // The size in the header is checked before any pixel is decoded.
        try (ImageInputStream input = ImageIO.createImageInputStream(path.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Unsupported PNG");
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                // Caps each side at 8192 before read(0) allocates the image.
                if (reader.getWidth(0) > 8192 || reader.getHeight(0) > 8192) throw new IOException("Texture dimensions exceed import budget");
                source = reader.read(0);
            } finally { reader.dispose(); }
        }
        // Example: resolution 512 with a 2048 × 1024 source gives factor 0.25 and 512 × 256; a
        // source within the resolution keeps factor 1 and is used as is.
        double factor = Math.min(1.0, key.resolution / (double) Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(source.getHeight() * factor));
        BufferedImage image = source;
        if (factor < 1.0) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                graphics.drawImage(source, 0, 0, width, height, null);
            } finally { graphics.dispose(); }
        }
        // Both sides are at most 2048 here, so this is at most 16,777,216 bytes.
        byte[] pixels = new byte[width * height * 4];
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        // Convert ARGB to RGBA with rows flipped bottom-up
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) { int value = argb[(height - 1 - y) * width + x]; int offset = (y * width + x) * 4;
                pixels[offset] = (byte) (value >>> 16); pixels[offset + 1] = (byte) (value >>> 8);
                pixels[offset + 2] = (byte) value; pixels[offset + 3] = (byte) (value >>> 24);
            }
        source.flush();
        if (image != source) image.flush();
        return new Pixels(width, height, pixels);
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        for (Future<Pixels> job : jobs.values()) job.cancel(false);
        jobs.clear();
        worker.shutdownNow();
    }

    record Key(String file, int resolution) {}
    record Pixels(int width, int height, byte[] rgba) {}
}

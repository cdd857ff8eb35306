/*
 * Plays a pre-rendered opening movie whose frames are JPEGs stored in checksummed chunk resources.
 * openIfPresent parses manifest.json, and the constructor checks it against the arrival
 * cinematic's duration at 24 fps and then starts a daemon decode thread. On the render thread,
 * draw turns a playback time into the requested frame under lock. The worker decodes frames from
 * there into the ready queue, holding at most two, and draw uploads the newest frame at or before
 * the request into one GL texture. Decoded pixels are native memory, and whichever side removes a
 * frame from ready closes it.
 */
package com.evtenia.backrooms.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class BundledCinematicMovie implements AutoCloseable {
    private static final String BASE = "/assets/backrooms/cinematic/blender/";
    /**
     * Gives each instance its own texture id, so two movies never share a ResourceLocation.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int width;
    private final int height;
    private final int fps;
    private final int frameCount;
    private final List<Part> parts;

    /**
     * first and count give the absolute frame range a chunk covers; bytes and sha256 are the exact
     * length and digest that CinematicMovieData.read enforces.
     */
    private record Part(String file, String sha256, int bytes, int first, int count) {}
    /**
     * rgba is native memory from STB, freed only by close.
     */
    private record Decoded(int index, ByteBuffer rgba) implements AutoCloseable {
        @Override public void close() {
            STBImage.stbi_image_free(rgba);
        }
    }

    /**
     * Guards requested and ready, which are shared between the render thread and the worker; the
     * worker also waits on it for new requests or free queue space.
     */
    private final Object lock = new Object();
    private final ArrayDeque<Decoded> ready = new ArrayDeque<>();
    private final MovieTexture texture = new MovieTexture();
    private final ResourceLocation textureId = new ResourceLocation(
            "backrooms", "cinematic_frame_" + IDS.incrementAndGet());
    private final Thread worker;
    /**
     * Written by close and polled by the worker between steps, so the worker sees it without
     * taking the lock.
     */
    private volatile boolean closed;
    /**
     * An empty string means no error; the worker sets a message before it exits on failure.
     */
    private volatile String failure = "";
    private int requested;
    /**
     * -1 until the first upload; only the render thread writes it, inside draw.
     */
    private int uploaded = -1;
    private boolean registered;

    /**
     * Returns null when no manifest is bundled, so a missing movie is not an error. Gson failures
     * such as a missing field or a wrong type are wrapped as IOException. The constructor's own
     * IOExceptions pass through unchanged.
     */
    public static BundledCinematicMovie openIfPresent() throws IOException {
        try (InputStream input = BundledCinematicMovie.class
                .getResourceAsStream(BASE + "manifest.json")) {
            if (input == null) return null;
            try {
                return new BundledCinematicMovie(JsonParser.parseReader(
                        new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (RuntimeException e) {
                throw new IOException("Invalid bundled opening manifest", e);
            }
        }
    }

    private BundledCinematicMovie(JsonObject json) throws IOException {
        width = json.get("width").getAsInt();
        height = json.get("height").getAsInt();
        fps = json.get("fps").getAsInt();
        frameCount = json.get("frames").getAsInt();
        double duration = json.get("duration").getAsDouble();
        // frameCount must equal ceil(duration × 24); for example, a 10.0 s arrival would need
        // exactly 240 frames. The manifest's duration may differ from the expected one by no more
        // than 2 ms.
        if (json.get("version").getAsInt() != 1
                || width < 16 || height < 16 || width > 1920 || height > 1080
                || fps != 24
                || frameCount != (int) Math.ceil(ArrivalCinematic.DEFAULT_ARRIVAL_DURATION * fps)
                || !Double.isFinite(duration)
                || Math.abs(duration - ArrivalCinematic.DEFAULT_ARRIVAL_DURATION) > .002d) {
            throw new IOException("Bundled opening format mismatch");
        }

        List<Part> loaded = new ArrayList<>();
        int next = 0;
        for (JsonElement element : json.getAsJsonArray("chunks")) {
            JsonObject part = element.getAsJsonObject();
            String file = part.get("file").getAsString();
            String hash = part.get("sha256").getAsString();
            int first = part.get("first").getAsInt();
            int count = part.get("frames").getAsInt();
            int bytes = part.get("bytes").getAsInt();
            // Each chunk must start where the previous one ended, so chunks cover frames
            // contiguously from 0. bytes must at least hold the 28-byte header plus 8 index bytes
            // per frame, which is 1948 bytes for 240 frames.
            if (!file.matches("opening_[0-9]{4}\\.bvc")
                    || !hash.matches("[0-9a-f]{64}")
                    || first != next || count < 1 || count > 240
                    || bytes < 28 + count * 8
                    || bytes > CinematicMovieData.MAX_CHUNK_BYTES
                    || BundledCinematicMovie.class.getResource(BASE + file) == null) {
                throw new IOException("Missing or invalid opening chunk " + file);
            }
            loaded.add(new Part(file, hash, bytes, first, count));
            next += count;
        }
        // The chunk frame counts must add up to the whole movie, and there must be at least one
        // chunk.
        if (next != frameCount || loaded.isEmpty()) {
            throw new IOException("Incomplete bundled opening");
        }
        parts = List.copyOf(loaded);
        // The thread starts only after every field is assigned, so decodeLoop never sees a
        // half-built object.
        worker = new Thread(this::decodeLoop, "Backrooms opening frames");
        worker.setDaemon(true);
        worker.start();
    }

    public String error() { return failure; }
    public int uploadedFrame() { return uploaded; }

    public boolean firstFrameReady() {
        synchronized (lock) { return uploaded >= 0 || !ready.isEmpty(); }
    }

    public void request(double seconds) {
        if (!Double.isFinite(seconds)) return;
        synchronized (lock) {
            // Maps the time to a clamped frame index. At 2.5 s and 24 fps, floor(60.0) gives frame
            // 60; negative times give 0, and times past the end give frameCount - 1. notifyAll
            // wakes the worker to react.
            requested = Math.max(0, Math.min(frameCount - 1, (int) Math.floor(seconds * fps)));
            lock.notifyAll();
        }
    }

    /**
     * Keeps next within [requested, requested + 2]. It sleeps when two frames are queued, when it
     * is two frames ahead, or when it is past the end. It exits on close, on interrupt or on the
     * first error.
     */
    private void decodeLoop() {
        int next = 0;
        Part cachedPart = null;
        CinematicMovieData.Chunk chunk = null;
        try {
            while (!closed) {
                synchronized (lock) {
                    while (!closed) {
                        if (next < requested || next > requested + 2) {
                            // A seek outside the decode window restarts decoding at the requested frame.
                            next = requested;
                            for (Decoded old : ready) old.close();
                            ready.clear();
                        }
                        // The timed wait rechecks closed every 100 ms even when no notify arrives.
                        // For example, with requested at 60 and next at 62, the worker waits until
                        // draw advances.
                        if (next >= frameCount || next > requested + 1 || ready.size() >= 2) {
                            lock.wait(100L);
                            continue;
                        }
                        break;
                    }
                    if (closed) return;
                }

                Part part = null;
                // Linear search through the contiguous chunk ranges; the parsed chunk is cached,
                // so sequential playback reads each chunk file only once.
                for (Part candidate : parts) {
                    if (next >= candidate.first && next < candidate.first + candidate.count) {
                        part = candidate;
                        break;
                    }
                }
                if (part == null) throw new IOException("Opening frame has no chunk");
                if (part != cachedPart) {
                    chunk = null;
                    cachedPart = null; // a failure must not retain the old parsed index.
                    try (InputStream input = BundledCinematicMovie.class
                            .getResourceAsStream(BASE + part.file)) {
                        if (input == null) throw new IOException("Opening frame resource disappeared");
                        chunk = CinematicMovieData.read(input, part.bytes, part.sha256,
                                width, height, fps, part.first, part.count);
                    }
                    cachedPart = part;
                }
                if (closed) return;
                // Decoding runs outside the lock, so draw never blocks on JPEG work.
                Decoded decoded = decode(next, chunk.jpeg(next));
                synchronized (lock) {
                    if (closed) { decoded.close(); return; }
                    // A seek during decoding may leave this frame outside the current window, and
                    // then it is freed. next advances either way, and the next pass realigns it if
                    // needed.
                    if (next >= requested && next <= requested + 1) ready.add(decoded);
                    else decoded.close();
                    next++;
                    lock.notifyAll();
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (OutOfMemoryError ignored) {
            if (!closed) failure = "Opening video: insufficient memory";
        } catch (Exception e) {
            if (!closed) {
                failure = "Opening video: " + e.getMessage();
                System.err.println("[Backrooms] " + failure);
            }
        } finally {
            // Frees any frames still queued if close happened while this thread was running.
            synchronized (lock) {
                if (closed) { for (Decoded old : ready) old.close(); ready.clear(); }
            }
        }
    }

    /**
     * STB reads only direct buffers, so the read-only heap view of the JPEG is copied into native
     * memory and freed in finally. Header dimensions are checked before the full decode. The
     * decode forces 4 channels, which gives RGBA.
     */
    private Decoded decode(int index, ByteBuffer source) throws IOException {
        ByteBuffer encoded = MemoryUtil.memAlloc(source.remaining());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            encoded.put(source).flip();
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer channels = stack.mallocInt(1);
            if (!STBImage.stbi_info_from_memory(encoded, w, h, channels)
                    || w.get(0) != width || h.get(0) != height) {
                throw new IOException("Opening JPEG dimensions mismatch");
            }
            ByteBuffer pixels = STBImage.stbi_load_from_memory(encoded, w, h, channels, 4);
            if (pixels == null) throw new IOException("JPEG decode failed: " + STBImage.stbi_failure_reason());
            if (w.get(0) != width || h.get(0) != height) {
                STBImage.stbi_image_free(pixels);
                throw new IOException("Opening JPEG dimensions mismatch");
            }
            return new Decoded(index, pixels);
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }

    /** Draws the frame for the given playback time, letterboxed on black. */
    public void draw(GuiGraphics graphics, int screenWidth, int screenHeight, double seconds) {
        if (closed) return;
        RenderSystem.assertOnRenderThread();
        request(seconds);
        Decoded selected = null;
        synchronized (lock) {
            // Takes the newest ready frame whose index is at or before the request and frees older
            // ones it skips; frames ahead of the request stay queued. notifyAll tells the worker
            // that queue space opened up.
            while (!ready.isEmpty() && ready.peekFirst().index <= requested) {
                if (selected != null) selected.close();
                selected = ready.removeFirst();
            }
            lock.notifyAll();
        }
        if (selected != null) {
            try {
                // The texture is registered under textureId only once a frame exists; close uses
                // this flag to decide how to release it.
                if (!registered) {
                    Minecraft.m_91087_().m_91097_().m_118495_(textureId, texture);
                    registered = true;
                }
                texture.upload(selected.rgba);
                uploaded = selected.index;
            } finally {
                // The pixels are freed right after the upload, because the upload has already
                // copied them into the texture.
                selected.close();
            }
        }

        // The opaque black fill covers the whole screen before the uploaded check, so the screen
        // is black until the first frame arrives.
        graphics.m_280509_(0, 0, screenWidth, screenHeight, 0xff000000);
        if (uploaded < 0) return;
        // Fits the movie inside the screen while keeping its aspect ratio. For example, 1280×720
        // on 1920×1200 gives scale min(1.5, 1.667) = 1.5, a 1920×1080 image and 60 px bars above
        // and below.
        double scale = Math.min((double) screenWidth / width, (double) screenHeight / height);
        int w = Math.max(1, (int) Math.round(width * scale));
        int h = Math.max(1, (int) Math.round(height * scale));
        graphics.m_280411_(textureId, (screenWidth - w) / 2, (screenHeight - h) / 2,
                w, h, 0.0F, 0.0F, width, height, width, height);
    }

    private final class MovieTexture extends AbstractTexture {
        private boolean allocated;

        @Override public void m_6704_(ResourceManager resources) {}

        /**
         * Forces tightly packed reads from the start of the buffer by resetting the row length,
         * skips and alignment. It restores the caller's unpack state and buffer binding in
         * finally, even if the upload throws.
         */
        void upload(ByteBuffer pixels) {
            RenderSystem.assertOnRenderThread();
            int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
            int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
            int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
            int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            try {
                // This client-memory upload must not consume a background PBO binding.
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
                // Texture storage is allocated once at the movie size; later frames only replace
                // its contents with glTexSubImage2D.
                if (!allocated) {
                    TextureUtil.prepareImage(m_117963_(), width, height);
                    // Linear filtering, no mipmaps.
                    m_117960_(true, false);
                    allocated = true;
                }
                GlStateManager._bindTexture(m_117963_());
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            } finally {
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            }
        }

        @Override public void close() {
            m_117964_();
            // Cleared so that any later upload allocates storage again.
            allocated = false;
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        synchronized (lock) {
            for (Decoded old : ready) old.close();
            ready.clear();
            lock.notifyAll();
        }
        worker.interrupt();
        // A registered texture is released through the registration under textureId; otherwise it
        // is closed directly.
        if (registered) {
            Minecraft.m_91087_().m_91097_().m_118513_(textureId);
            registered = false;
        } else {
            texture.close();
        }
    }
}

// Stand-in for Minecraft 1.20.1's SoundManager (with its SoundEngine): sound event ids come from each
// namespace's assets/<ns>/sounds.json on the classpath. There is no audio device: a playing sound is a
// Channel clock. A non-streamed sound plays for its decoded length (or until stopped when looping); a
// streamed one ("stream": true) gets its AudioStream from SoundInstance.getStream, fires
// PlayStreamingSourceEvent and has its PCM pulled at real-time pace on a background thread, until the
// stream ends or the sound is stopped. The engine starts on the first client tick (or the first play before
// it), posting SoundEngineLoadEvent on the MOD bus.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.client.event.sound.SoundEngineLoadEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;

import javax.sound.sampled.AudioFormat;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SoundManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Seconds of PCM a stream is read ahead of its play clock. */
    private static final double STREAM_AHEAD = 0.5;
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();
    private final ResourceManager resources;
    private final SoundBufferLibrary buffers;
    /** Sounds handed to play and not yet stopped or ended (client thread only). */
    private final Map<SoundInstance, Playing> playing = new LinkedHashMap<>();
    private final Random random = new Random();
    private boolean started;

    private static final class Playing {
        final SoundInstance sound;
        final Channel channel = new Channel();
        /** Seconds a non-streamed sound lasts; negative for a streamed or looping one. */
        final double length;
        volatile boolean done;

        Playing(SoundInstance sound, double length) { this.sound = sound; this.length = length; }

        boolean ended() {
            return done || channel.m_83683_() || (length >= 0 && channel.playedNanos() >= length * 1.0e9);
        }
    }

    public SoundManager(ResourceManager resources) {
        this.resources = resources;
        this.buffers = new SoundBufferLibrary(resources);
    }

    /** Starts the sound engine (after the mod is loaded, as the game does): SoundEngineLoadEvent on the MOD bus. */
    private void start() {
        if (started) return;
        started = true;
        FMLJavaModLoadingContext.get().getModEventBus().post(new SoundEngineLoadEvent());
        LOGGER.info("Sound engine started");
    }

    /** Reads assets/<namespace>/sounds.json the first time an id of that namespace is asked for. */
    private void load(String namespace) {
        if (!loadedNamespaces.add(namespace)) return;
        try (InputStream input = resources.m_215595_(new ResourceLocation(namespace, "sounds.json"))) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                List<Sound> sounds = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                    boolean stream = false;
                    String name;
                    if (element.isJsonObject()) {
                        name = element.getAsJsonObject().get("name").getAsString();
                        stream = element.getAsJsonObject().has("stream") && element.getAsJsonObject().get("stream").getAsBoolean();
                    } else name = element.getAsString();
                    ResourceLocation id = name.contains(":") ? new ResourceLocation(name) : new ResourceLocation(namespace, name);
                    sounds.add(new Sound(id, stream));
                }
                registry.put(new ResourceLocation(namespace, entry.getKey()), new WeighedSoundEvents(sounds));
            }
        } catch (java.io.FileNotFoundException absent) {
            // A namespace without sounds.json registers no sounds.
        } catch (Exception error) {
            LOGGER.error("Invalid sounds.json in {}: {}", namespace, error.toString());
        }
    }

    /** getSoundEvent: null for ids no sounds.json declares. */
    public WeighedSoundEvents m_120384_(ResourceLocation id) {
        load(id.m_135827_());
        return registry.get(id);
    }

    /** The volume a sound would play at: its own volume times its category's and the master slider. */
    private static float volume(SoundInstance sound) {
        float own = Math.max(0F, Math.min(1F, sound.m_7769_()));
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) return own;
        SoundSource source = sound.m_8070_();
        float category = source == SoundSource.MASTER ? 1F : minecraft.f_91066_.m_92147_(source);
        return own * category * minecraft.f_91066_.m_92147_(SoundSource.MASTER);
    }

    /** play */
    public void m_120367_(SoundInstance sound) {
        start();
        if (playing.containsKey(sound)) return;
        WeighedSoundEvents events = m_120384_(sound.m_7904_());
        if (events == null || events.sounds().isEmpty()) {
            LOGGER.warn("Unable to play unknown soundEvent: {}", sound.m_7904_());
            return;
        }
        if (volume(sound) <= 0F && !sound.m_7784_()) return;
        Sound file = events.sounds().get(random.nextInt(events.sounds().size()));
        if (file.m_119792_()) {
            Playing entry = new Playing(sound, -1);
            playing.put(sound, entry);
            sound.getStream(buffers, file, sound.m_7775_()).whenComplete((stream, error) -> {
                if (error != null) {
                    entry.done = true;
                    LOGGER.warn("Failed to open streamed sound {}: {}", file.m_119790_(), error.toString());
                } else {
                    Thread pump = new Thread(() -> pump(entry, stream), "Sound stream " + sound.m_7904_());
                    pump.setDaemon(true);
                    pump.start();
                }
            });
            return;
        }
        double length;
        try {
            length = buffers.length(file.m_119790_());
        } catch (Exception error) {
            LOGGER.warn("Failed to load sound {}: {}", file.m_119790_(), error.toString());
            return;
        }
        Playing entry = new Playing(sound, sound.m_7775_() ? -1 : length);
        playing.put(sound, entry);
        entry.channel.play();
    }

    /** Pulls a stream's PCM as fast as it would play (with a little read-ahead), then closes it. */
    private static void pump(Playing entry, AudioStream stream) {
        Channel channel = entry.channel;
        try (stream) {
            if (channel.m_83683_()) return;
            AudioFormat format = stream.m_6206_();
            int frameBytes = Math.max(1, format.getFrameSize());
            double bytesPerSecond = format.getFrameRate() * frameBytes;
            channel.play();
            MinecraftForge.EVENT_BUS.post(new PlayStreamingSourceEvent(entry.sound, channel));
            long consumed = 0;
            boolean ended = false;
            while (!channel.m_83683_()) {
                double played = channel.playedNanos() * 1.0e-9;
                if (ended) {
                    if (played * bytesPerSecond >= consumed) break;
                } else {
                    long due = (long) ((played + STREAM_AHEAD) * bytesPerSecond);
                    while (!ended && consumed < due && !channel.m_83683_()) {
                        long want = Math.min(64 * 1024, due - consumed);
                        want = Math.max(frameBytes, want - want % frameBytes);
                        ByteBuffer data = stream.m_7118_((int) want);
                        if (data == null || !data.hasRemaining()) ended = true;
                        else consumed += data.remaining();
                    }
                }
                Thread.sleep(20L);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            LOGGER.warn("Streamed sound {} failed: {}", entry.sound.m_7904_(), error.toString());
        } finally {
            entry.done = true;
        }
    }

    /** tick: drops ended sounds and ticks the tickable ones (not while the game is paused). */
    public void tick(boolean gamePaused) {
        start();
        for (Playing entry : new ArrayList<>(playing.values())) {
            if (entry.ended()) { m_120399_(entry.sound); continue; }
            if (gamePaused || !(entry.sound instanceof TickableSoundInstance tickable)) continue;
            if (!tickable.m_7801_()) tickable.m_7788_();
            if (tickable.m_7801_()) m_120399_(entry.sound);
        }
    }

    /** stop(SoundInstance) */
    public void m_120399_(SoundInstance sound) {
        Playing entry = playing.remove(sound);
        if (entry != null) entry.channel.m_83679_();
    }

    /** isActive: handed to play, not stopped and not yet over (a stream counts while it opens). */
    public boolean m_120403_(SoundInstance sound) {
        Playing entry = playing.get(sound);
        return entry != null && !entry.ended();
    }

    /** pause: holds every playing sound. */
    public void m_120391_() {
        for (Playing entry : playing.values()) entry.channel.m_83677_();
    }

    /** resume */
    public void m_120407_() {
        for (Playing entry : playing.values()) entry.channel.m_83678_();
    }

    /** Stops every sound (on shutdown). */
    public void close() {
        for (Playing entry : playing.values()) entry.channel.m_83679_();
        playing.clear();
    }
}

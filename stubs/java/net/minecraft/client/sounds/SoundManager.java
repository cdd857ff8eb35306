// Stand-in for Minecraft 1.20.1's SoundManager: sound event ids come from each namespace's
// assets/<ns>/sounds.json on the classpath. The stand-in has no audio output yet: play records nothing
// audible and no sound is ever active.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();
    private final ResourceManager resources;
    private final SoundBufferLibrary buffers;

    public SoundManager(ResourceManager resources) {
        this.resources = resources;
        this.buffers = new SoundBufferLibrary(resources);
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
            System.err.println("[Sound] Invalid sounds.json in " + namespace + ": " + error);
        }
    }

    public SoundBufferLibrary buffers() { return buffers; }

    /** getSoundEvent: null for ids no sounds.json declares. */
    public WeighedSoundEvents m_120384_(ResourceLocation id) {
        load(id.m_135827_());
        return registry.get(id);
    }

    /** play */
    public void m_120367_(SoundInstance sound) {}

    /** stop(SoundInstance) */
    public void m_120399_(SoundInstance sound) {}

    /** isActive */
    public boolean m_120403_(SoundInstance sound) { return false; }

    /** pause */
    public void m_120391_() {}

    /** resume */
    public void m_120407_() {}
}

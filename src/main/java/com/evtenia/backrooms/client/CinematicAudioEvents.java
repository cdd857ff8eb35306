/*
 * Client-side Forge event hooks. Reload listens on the mod event bus for sound engine loads, while
 * streaming listens on the default bus and passes each streaming start, with its channel, to
 * ArrivalCinematic.
 */
package com.evtenia.backrooms.client;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlayStreamingSourceEvent;
import net.minecraftforge.client.event.sound.SoundEngineLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Counts sound engine loads and forwards streaming sound starts to the
 * arrival cinematic.
 */
@Mod.EventBusSubscriber(modid = "backrooms", value = Dist.CLIENT)
public final class CinematicAudioEvents {
    /**
     * Starts at zero and only increases, so a caller can compare a saved value with generation()
     * to see whether the sound engine has loaded again since then.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private CinematicAudioEvents() {}

    static int generation() { return GENERATION.get(); }

    @Mod.EventBusSubscriber(modid = "backrooms", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void loaded(SoundEngineLoadEvent event) {
            GENERATION.incrementAndGet();
        }
    }

    @SubscribeEvent
    public static void streaming(PlayStreamingSourceEvent event) {
        ArrivalCinematic.streamingStarted(event.getSound(), event.getChannel());
    }
}

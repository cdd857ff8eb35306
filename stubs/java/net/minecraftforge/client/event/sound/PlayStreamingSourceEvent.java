// Stand-in for Forge 47's PlayStreamingSourceEvent: a streamed sound has started on its channel (FORGE bus).
package net.minecraftforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

public class PlayStreamingSourceEvent extends Event {
    private final SoundInstance sound;
    private final Channel channel;

    public PlayStreamingSourceEvent(SoundInstance sound, Channel channel) {
        this.sound = sound;
        this.channel = channel;
    }

    public SoundInstance getSound() { return sound; }
    public Channel getChannel() { return channel; }
}

// Stand-in for Forge 47's SoundEngineLoadEvent: the sound engine has (re)loaded (MOD bus).
package net.minecraftforge.client.event.sound;

import net.minecraftforge.eventbus.api.Event;

public class SoundEngineLoadEvent extends Event {
}

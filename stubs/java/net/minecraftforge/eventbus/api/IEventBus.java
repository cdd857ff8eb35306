// Stand-in for Forge 47's IEventBus.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Registers an object's @SubscribeEvent instance methods, or a Class's static ones. */
    void register(Object target);
    /** Posts the event to its subscribers; returns whether it ended canceled. */
    boolean post(Event event);
}

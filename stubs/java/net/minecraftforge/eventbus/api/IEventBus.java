// Stand-in for Forge 47's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers an object's @SubscribeEvent instance methods, or a Class's static ones. */
    void register(Object target);
    void unregister(Object target);
    /** Adds a listener for an event type (and its subclasses). */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);
    default <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventType, listener);
    }
    /** Posts the event to its subscribers; returns whether it ended canceled. */
    boolean post(Event event);
}

// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: subscribe handlers and post events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods; any other object its instance @SubscribeEvent methods. */
    void register(Object target);

    /** Subscribes a lambda or method reference; it receives the events its parameter type accepts. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Calls the matching handlers in registration order (stopping once the event is canceled); returns isCanceled(). */
    boolean post(Event event);
}

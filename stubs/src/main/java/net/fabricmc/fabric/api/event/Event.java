// Stand-in for Fabric API's Event; a new game starts with no listeners.
package net.fabricmc.fabric.api.event;

import java.util.*;
import java.util.function.Consumer;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();

    public Event() { ALL.add(this); }
    public void register(T listener) { listeners.add(listener); }
    public void invoke(Consumer<T> call) { List.copyOf(listeners).forEach(call); }
    public static void reset() { ALL.forEach(event -> event.listeners.clear()); }
}

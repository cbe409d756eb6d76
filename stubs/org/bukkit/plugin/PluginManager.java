// Stand-in for the game server's API, not the real one: calls each registered @EventHandler method
// whose parameter is the event's class or one above it.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private final List<Consumer<Object>> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1) continue;
            Class<?> eventClass = method.getParameterTypes()[0];
            handlers.add(event -> {
                if (!eventClass.isInstance(event)) return;
                // An exception in a handler is thrown from callEvent and stops the handlers after
                // it, whereas Bukkit logs it and goes on.
                try { method.invoke(listener, event); }
                catch (InvocationTargetException e) { throw new IllegalStateException("Could not pass " + eventClass.getSimpleName() + " to " + plugin.getName(), e.getCause()); }
                catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            });
        }
    }

    public void callEvent(Object event) {
        for (Consumer<Object> handler : handlers) handler.accept(event);
    }
}

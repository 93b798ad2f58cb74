// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Knows the plugins and delivers events to the {@link EventHandler} methods of registered
 * listeners: lowest priority first, in registration order within a priority, skipping handlers
 * with {@code ignoreCancelled} once the event is cancelled. A handler that throws is logged and
 * the others still run.
 */
public class PluginManager {

    private static final Logger LOGGER = Logger.getLogger("Bukkit");

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Set<Plugin> enabledPlugins = ConcurrentHashMap.newKeySet();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    /**
     * Adds the plugin (if new), marks it enabled and calls its {@link Plugin#onEnable()}; a plugin
     * whose onEnable throws is logged and disabled again.
     */
    public void enablePlugin(Plugin plugin) {
        plugins.putIfAbsent(plugin.getName(), plugin);
        if (!enabledPlugins.add(plugin)) return;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Marks the plugin disabled, calls its {@link Plugin#onDisable()} and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (enabledPlugins.remove(plugin)) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    /** The plugin with this name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && enabledPlugins.contains(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
            }
        }
    }

    /** The stand-in's storage behind {@link org.bukkit.event.HandlerList#unregisterAll(Listener)}. */
    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener == listener);
    }

    public void callEvent(Event event) {
        List<RegisteredHandler> matching = new ArrayList<>();
        for (RegisteredHandler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) matching.add(handler);
        }
        // List.sort is stable, so registration order is kept within a priority.
        matching.sort(Comparator.comparingInt(handler -> handler.priority.ordinal()));
        for (RegisteredHandler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), ex);
            }
        }
    }

    private static final class RegisteredHandler {
        private final Plugin plugin;
        private final Listener listener;
        private final Method method;
        private final EventPriority priority;
        private final boolean ignoreCancelled;

        private RegisteredHandler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}

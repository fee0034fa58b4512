/* Stand-in for the Bukkit server: plug-in registry and event dispatch by reflection. */
package stubserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StubPluginManager implements PluginManager {
    private final StubServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority,
            boolean ignoreCancelled) {}

    StubPluginManager(StubServer server) { this.server = server; }

    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin[] getPlugins() { return plugins.values().toArray(Plugin[]::new); }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.log("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException | Error error) {
            server.logError("Error occurred while enabling " + plugin.getDescription().getFullName(), error);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then cancels the plug-in's tasks, drops its listeners and chunk tickets. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.log("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (RuntimeException | Error error) {
                server.logError("Error occurred while disabling " + plugin.getDescription().getFullName(), error);
            }
        }
        // Cleanup runs here even when the plug-in was not enabled; Bukkit does all of its
        // disabling only for an enabled plug-in, and also drops that plug-in's services and
        // messaging channels.
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
        server.worlds().forEach(world -> world.removeTickets(plugin));
    }

    /** Registers every method marked @EventHandler that takes one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException here, where Bukkit throws its IllegalPluginAccessException
        // with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler marker = method.getAnnotation(EventHandler.class);
            if (marker == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.log("[" + plugin.getName() + "] attempted to register an invalid EventHandler method signature \""
                        + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], marker.priority(),
                    marker.ignoreCancelled()));
        }
    }

    public void callEvent(Event event) {
        // No thread check is made here; Bukkit refuses an asynchronous event that is called from
        // the main thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) if (handler.type.isInstance(event)) matching.add(handler);
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (!handler.plugin.isEnabled()) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException error) {
                server.logError("Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getFullName(),
                        error.getCause());
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}

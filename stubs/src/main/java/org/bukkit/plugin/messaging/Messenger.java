// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The plugin-message channels of the server. A plugin may send on a channel it registered as
 * outgoing ({@link Player#sendPluginMessage}); messages arriving on a channel go to the listeners
 * registered for it as incoming.
 */
public class Messenger {

    private final Map<String, Set<Plugin>> outgoing = new ConcurrentHashMap<>();
    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<Plugin> plugins = outgoing.get(channel);
        if (plugins != null) plugins.remove(plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<Plugin> plugins = outgoing.get(channel);
        return plugins != null && plugins.contains(plugin);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(registration -> registration.plugin == plugin && registration.channel.equals(channel));
    }

    /** Hands a message that arrived through the player's connection to the channel's listeners. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration registration : incoming) {
            if (Objects.equals(registration.channel, channel)) {
                registration.listener.onPluginMessageReceived(channel, source, message);
            }
        }
    }

    private static final class Registration {
        private final Plugin plugin;
        private final String channel;
        private final PluginMessageListener listener;

        private Registration(Plugin plugin, String channel, PluginMessageListener listener) {
            this.plugin = plugin;
            this.channel = channel;
            this.listener = listener;
        }
    }
}

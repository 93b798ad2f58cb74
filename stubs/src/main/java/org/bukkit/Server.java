// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The running server: its online players, console, plugin manager and scheduler. A runner adds
 * and removes players with {@link #addPlayer(Player)} / {@link #removePlayer(Player)}.
 */
public class Server {

    private final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();
    /** Names of every player that has been online, so offline lookups still know them. */
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public void addPlayer(Player player) {
        knownNames.put(player.getUniqueId(), player.getName());
        onlinePlayers.put(player.getUniqueId(), player);
    }

    public void removePlayer(Player player) {
        onlinePlayers.remove(player.getUniqueId(), player);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(onlinePlayers.values());
    }

    /** The online player with this id, or null. */
    public Player getPlayer(UUID uuid) {
        return onlinePlayers.get(uuid);
    }

    /** The online player if there is one, otherwise an offline handle (name null if never seen). */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = onlinePlayers.get(uuid);
        return online != null ? online : new StoredOfflinePlayer(uuid);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    private final class StoredOfflinePlayer implements OfflinePlayer {
        private final UUID uuid;

        private StoredOfflinePlayer(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return knownNames.get(uuid);
        }

        @Override
        public boolean isOnline() {
            return onlinePlayers.containsKey(uuid);
        }

        @Override
        public Player getPlayer() {
            return onlinePlayers.get(uuid);
        }
    }
}

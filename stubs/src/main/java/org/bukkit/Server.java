// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The running server: its online players, console, plugin manager, scheduler, commands and
 * plugin-message channels. A runner adds and removes players with {@link #addPlayer(Player)} /
 * {@link #removePlayer(Player)} and can watch every message a player or the console receives
 * with {@link #setMessageListener}.
 */
public class Server {

    private static final String NAME = "Paper";
    private static final String VERSION = "1.21.8-standin";
    private static final int MAX_PLAYERS = 20;

    private final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();
    /** Names of every player that has been online, so offline lookups still know them. */
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap commandMap = new CommandMap();
    private final Messenger messenger = new Messenger();
    private volatile BiConsumer<CommandSender, Component> messageListener = (sender, message) -> { };
    private volatile BiConsumer<Player, Component> kickListener = (player, reason) -> { };

    /** The server software's name. */
    public String getName() {
        return NAME;
    }

    public String getVersion() {
        return VERSION;
    }

    public int getMaxPlayers() {
        return MAX_PLAYERS;
    }

    public void addPlayer(Player player) {
        knownNames.put(player.getUniqueId(), player.getName());
        onlinePlayers.put(player.getUniqueId(), player);
    }

    public void removePlayer(Player player) {
        onlinePlayers.remove(player.getUniqueId(), player);
    }

    /**
     * The player leaves as on quitting (PlayerQuitEvent, then no longer online) and the kick
     * listener is told the reason.
     */
    public void kickPlayer(Player player, Component reason) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        removePlayer(player);
        kickListener.accept(player, reason);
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

    public CommandMap getCommandMap() {
        return commandMap;
    }

    /** Runs the typed line (without the leading slash); false when no command has its label. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public void setMessageListener(BiConsumer<CommandSender, Component> listener) {
        this.messageListener = listener;
    }

    public void setKickListener(BiConsumer<Player, Component> listener) {
        this.kickListener = listener;
    }

    /** Called by every {@link CommandSender} for each message it receives. */
    public void messageReceived(CommandSender receiver, Component message) {
        messageListener.accept(receiver, message);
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

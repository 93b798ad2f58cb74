// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.kyori.adventure.text.Component;

/**
 * The proxy: online players, registered servers (names compared ignoring case, kept in
 * registration order) and the services plugins use.
 */
public final class StandInProxy implements ProxyServer {
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, StandInServer> servers = new LinkedHashMap<>();
    private final StandInEventManager eventManager = new StandInEventManager();
    private final StandInCommandManager commandManager = new StandInCommandManager(eventManager);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInChannelRegistrar channelRegistrar = new StandInChannelRegistrar();
    private final StandInProxyConfig configuration = new StandInProxyConfig();
    private final StandInConsole console = new StandInConsole(this);
    private final ProxyVersion version;
    private volatile BiConsumer<CommandSource, Component> messageListener;

    public StandInProxy(ProxyVersion version) {
        this.version = version;
    }

    public StandInProxy() {
        // The no-argument proxy reports this fixed version, not the version of a running Velocity
        // build.
        this(new ProxyVersion("Velocity", "Velocity stand-in", "3.4.0-standin"));
    }

    /**
     * Makes the player count as online (looked up by name and UUID).
     */
    public void registerPlayer(Player player) {
        players.put(player.getUniqueId(), player);
    }

    public void unregisterPlayer(Player player) {
        players.remove(player.getUniqueId(), player);
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return players.values().stream().filter(player -> player.getUsername().equalsIgnoreCase(username)).findFirst();
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        synchronized (servers) {
            // A null name gives an empty result here, whereas Velocity's server map rejects a null
            // name with a NullPointerException.
            return Optional.ofNullable(name == null ? null : servers.get(name.toLowerCase(Locale.ROOT)));
        }
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        synchronized (servers) {
            return List.copyOf(servers.values());
        }
    }

    @Override
    public RegisteredServer registerServer(ServerInfo info) {
        synchronized (servers) {
            String key = info.getName().toLowerCase(Locale.ROOT);
            StandInServer existing = servers.get(key);
            if (existing != null) {
                if (existing.getServerInfo().equals(info)) {
                    return existing;
                }
                throw new IllegalArgumentException("A different server named " + info.getName() + " is already registered");
            }
            StandInServer server = new StandInServer(this, info);
            servers.put(key, server);
            return server;
        }
    }

    @Override
    public void unregisterServer(ServerInfo info) {
        synchronized (servers) {
            String key = info.getName().toLowerCase(Locale.ROOT);
            StandInServer existing = servers.get(key);
            // A name that is not registered, or is registered with a different ServerInfo, is
            // silently left alone in this stub, while Velocity throws IllegalArgumentException in
            // both cases.
            if (existing != null && existing.getServerInfo().equals(info)) {
                servers.remove(key);
            }
        }
    }

    @Override
    public StandInConsole getConsoleCommandSource() {
        return console;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public StandInCommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    @Override
    public StandInProxyConfig getConfiguration() {
        return configuration;
    }

    @Override
    public ProxyVersion getVersion() {
        return version;
    }

    /**
     * Told about every chat message a player or the console receives, as it arrives.
     */
    public void setMessageListener(BiConsumer<CommandSource, Component> messageListener) {
        this.messageListener = messageListener;
    }

    void messageReceived(CommandSource recipient, Component message) {
        BiConsumer<CommandSource, Component> listener = messageListener;
        if (listener != null) {
            listener.accept(recipient, message);
        }
    }

    /**
     * Stops the scheduler and the event threads.
     */
    public void shutdown() {
        scheduler.shutdown();
        eventManager.shutdown();
    }
}

// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * The proxy: its online players, its registered backend servers and its services.
 */
public interface ProxyServer {

    /**
     * Looks the player up by name, ignoring case.
     */
    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uuid);

    Collection<Player> getAllPlayers();

    int getPlayerCount();

    /**
     * Looks the server up by name, ignoring case.
     */
    Optional<RegisteredServer> getServer(String name);

    /**
     * The registered servers, in the order they were registered.
     */
    Collection<RegisteredServer> getAllServers();

    /**
     * Registers the server, or returns the one already registered with this same info.
     *
     * @throws IllegalArgumentException if another server already has this name
     */
    RegisteredServer registerServer(ServerInfo server);

    /**
     * Removes the server registered with this info, if any.
     */
    void unregisterServer(ServerInfo server);

    ConsoleCommandSource getConsoleCommandSource();

    PluginManager getPluginManager();

    EventManager getEventManager();

    CommandManager getCommandManager();

    Scheduler getScheduler();

    ChannelRegistrar getChannelRegistrar();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}

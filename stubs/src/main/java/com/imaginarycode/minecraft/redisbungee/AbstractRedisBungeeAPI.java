// Stand-in for the RedisBungee plugin (not served by any registry): only what the code calls.
package com.imaginarycode.minecraft.redisbungee;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The network-wide view RedisBungee shares between proxies. Here the network is plain collections
 * a runner or test fills: {@link #playerNames}, {@link #onlinePlayerServers}, {@link #proxies}.
 * Proxy commands sent are recorded in {@link #sentProxyCommands}. The latest instance created is
 * the one {@link #getAbstractRedisBungeeAPI()} returns.
 */
public abstract class AbstractRedisBungeeAPI {

    /** Proxy-command target that means every proxy. */
    public static final String ALL_PROXIES = "allservers";

    private static volatile AbstractRedisBungeeAPI abstractRedisBungeeAPI;

    /** Name of every player the network knows, online or not. */
    public final Map<UUID, String> playerNames = new ConcurrentHashMap<>();
    /** The players online anywhere in the network, each with the server it is on. */
    public final Map<UUID, String> onlinePlayerServers = new ConcurrentHashMap<>();
    /** Ids of the proxies in the network, this one included. */
    public final List<String> proxies = new CopyOnWriteArrayList<>();
    /** Each proxy command sent, as (target proxy id or {@link #ALL_PROXIES}, command). */
    public final List<Map.Entry<String, String>> sentProxyCommands = new CopyOnWriteArrayList<>();

    private final String proxyId;

    protected AbstractRedisBungeeAPI(String proxyId) {
        this.proxyId = proxyId;
        proxies.add(proxyId);
        abstractRedisBungeeAPI = this;
    }

    public static AbstractRedisBungeeAPI getAbstractRedisBungeeAPI() {
        return abstractRedisBungeeAPI;
    }

    public String getProxyId() {
        return proxyId;
    }

    public List<String> getAllProxies() {
        return List.copyOf(proxies);
    }

    /** The id of the known player with this name (any case), or null. */
    public UUID getUuidFromName(String name) {
        for (Map.Entry<UUID, String> entry : playerNames.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) return entry.getKey();
        }
        return null;
    }

    /** The known name for this id, or null. There is nothing further to look up, whatever the flag. */
    public String getNameFromUuid(UUID uuid, boolean expensiveLookups) {
        return playerNames.get(uuid);
    }

    public boolean isPlayerOnline(UUID uuid) {
        return onlinePlayerServers.containsKey(uuid);
    }

    public Set<UUID> getPlayersOnline() {
        return Set.copyOf(onlinePlayerServers.keySet());
    }

    public int getPlayerCount() {
        return onlinePlayerServers.size();
    }

    public Set<UUID> getPlayersOnServer(String server) {
        Set<UUID> players = new HashSet<>();
        onlinePlayerServers.forEach((uuid, playerServer) -> {
            if (playerServer.equals(server)) players.add(uuid);
        });
        return players;
    }

    /** The server this online player is on, or null when offline. */
    public String getServerNameFor(UUID uuid) {
        return onlinePlayerServers.get(uuid);
    }

    /** Sends the command to every proxy. */
    public void sendProxyCommand(String command) {
        sendProxyCommand(ALL_PROXIES, command);
    }

    public void sendProxyCommand(String proxyId, String command) {
        sentProxyCommands.add(Map.entry(proxyId, command));
    }
}

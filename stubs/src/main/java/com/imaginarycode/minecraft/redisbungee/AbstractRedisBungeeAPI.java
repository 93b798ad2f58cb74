// Stand-in for the RedisBungee plugin (not served by any registry): only what the code calls.
package com.imaginarycode.minecraft.redisbungee;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
 * Created with a Redis address, the collections are instead read from that Redis before each
 * answer, where every proxy using it records itself and its players (as RedisBungee's own
 * listeners do, through {@link #playerOnline}, {@link #playerServer}, {@link #playerOffline} and
 * {@link #proxyStopped}), so proxies sharing one Redis see each other.
 * Proxy commands sent are recorded in {@link #sentProxyCommands}. The latest instance created is
 * the one {@link #getAbstractRedisBungeeAPI()} returns.
 */
public abstract class AbstractRedisBungeeAPI {

    /** Proxy-command target that means every proxy. */
    public static final String ALL_PROXIES = "allservers";

    private static volatile AbstractRedisBungeeAPI abstractRedisBungeeAPI;

    /** Name of every player the network knows, online or not. */
    public final Map<UUID, String> playerNames = new ConcurrentHashMap<>();
    /** The players online anywhere in the network, each with the server it is on (empty while on none). */
    public final Map<UUID, String> onlinePlayerServers = new ConcurrentHashMap<>();
    /** Ids of the proxies in the network, this one included. */
    public final List<String> proxies = new CopyOnWriteArrayList<>();
    /** Each proxy command sent, as (target proxy id or {@link #ALL_PROXIES}, command). */
    public final List<Map.Entry<String, String>> sentProxyCommands = new CopyOnWriteArrayList<>();

    private static final String KEY = "standin-redisbungee:";

    private final String proxyId;
    /** The shared Redis, or null when the network is the collections alone. */
    private final InetSocketAddress redis;

    protected AbstractRedisBungeeAPI(String proxyId) {
        this(proxyId, null);
    }

    protected AbstractRedisBungeeAPI(String proxyId, InetSocketAddress redis) {
        this.proxyId = proxyId;
        this.redis = redis;
        proxies.add(proxyId);
        redis("SADD", KEY + "proxies", proxyId);
        abstractRedisBungeeAPI = this;
    }

    public static AbstractRedisBungeeAPI getAbstractRedisBungeeAPI() {
        return abstractRedisBungeeAPI;
    }

    public String getProxyId() {
        return proxyId;
    }

    public List<String> getAllProxies() {
        pull();
        return List.copyOf(proxies);
    }

    /** The id of the known player with this name (any case), or null. */
    public UUID getUuidFromName(String name) {
        pull();
        for (Map.Entry<UUID, String> entry : playerNames.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) return entry.getKey();
        }
        return null;
    }

    /** The known name for this id, or null. There is nothing further to look up, whatever the flag. */
    public String getNameFromUuid(UUID uuid, boolean expensiveLookups) {
        pull();
        return playerNames.get(uuid);
    }

    public boolean isPlayerOnline(UUID uuid) {
        pull();
        return onlinePlayerServers.containsKey(uuid);
    }

    public Set<UUID> getPlayersOnline() {
        pull();
        return Set.copyOf(onlinePlayerServers.keySet());
    }

    public int getPlayerCount() {
        pull();
        return onlinePlayerServers.size();
    }

    public Set<UUID> getPlayersOnServer(String server) {
        pull();
        Set<UUID> players = new HashSet<>();
        onlinePlayerServers.forEach((uuid, playerServer) -> {
            if (playerServer.equals(server)) players.add(uuid);
        });
        return players;
    }

    /** The server this online player is on, or null when offline or not on a server yet. */
    public String getServerNameFor(UUID uuid) {
        pull();
        String server = onlinePlayerServers.get(uuid);
        return server == null || server.isEmpty() ? null : server;
    }

    /** Sends the command to every proxy. */
    public void sendProxyCommand(String command) {
        sendProxyCommand(ALL_PROXIES, command);
    }

    public void sendProxyCommand(String proxyId, String command) {
        sentProxyCommands.add(Map.entry(proxyId, command));
    }

    /** A player logged in to this proxy (not yet on a server: the server is empty). */
    public void playerOnline(UUID uuid, String name) {
        playerNames.put(uuid, name);
        onlinePlayerServers.put(uuid, "");
        redis("HSET", KEY + "names", uuid.toString(), name);
        redis("HSET", KEY + "servers", uuid.toString(), "");
    }

    public void playerServer(UUID uuid, String server) {
        onlinePlayerServers.put(uuid, server);
        redis("HSET", KEY + "servers", uuid.toString(), server);
    }

    public void playerOffline(UUID uuid) {
        onlinePlayerServers.remove(uuid);
        redis("HDEL", KEY + "servers", uuid.toString());
    }

    public void proxyStopped() {
        proxies.remove(proxyId);
        redis("SREM", KEY + "proxies", proxyId);
    }

    /** Replaces the collections by what the shared Redis holds. */
    @SuppressWarnings("unchecked")
    private void pull() {
        if (redis == null) return;
        List<Object> ids = (List<Object>) redis("SMEMBERS", KEY + "proxies");
        proxies.retainAll(ids);
        ids.stream().map(String.class::cast).filter(id -> !proxies.contains(id)).forEach(proxies::add);
        pullMap((List<Object>) redis("HGETALL", KEY + "names"), playerNames);
        pullMap((List<Object>) redis("HGETALL", KEY + "servers"), onlinePlayerServers);
    }

    private static void pullMap(List<Object> fieldsAndValues, Map<UUID, String> map) {
        Map<UUID, String> pulled = new java.util.HashMap<>();
        for (int i = 0; i < fieldsAndValues.size(); i += 2) {
            pulled.put(UUID.fromString((String) fieldsAndValues.get(i)), (String) fieldsAndValues.get(i + 1));
        }
        map.keySet().retainAll(pulled.keySet());
        map.putAll(pulled);
    }

    /** Runs one Redis command on a connection of its own; null when there is no shared Redis. */
    private Object redis(String... command) {
        if (redis == null) return null;
        try (Socket socket = new Socket(redis.getAddress(), redis.getPort())) {
            StringBuilder request = new StringBuilder("*" + command.length + "\r\n");
            for (String part : command) {
                request.append('$').append(part.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(part).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            return reply(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One RESP reply: a status, integer, bulk string or array of them. */
    private static Object reply(DataInputStream in) throws IOException {
        char type = (char) in.readByte();
        String line = readLine(in);
        switch (type) {
            case '-': throw new IOException("Redis: " + line);
            case ':': return Long.parseLong(line);
            case '$': {
                int length = Integer.parseInt(line);
                if (length < 0) return null;
                byte[] bytes = new byte[length + 2];
                in.readFully(bytes);
                return new String(bytes, 0, length, StandardCharsets.UTF_8);
            }
            case '*': {
                List<Object> items = new ArrayList<>();
                for (int i = Integer.parseInt(line); i > 0; i--) items.add(reply(in));
                return items;
            }
            default: return line;
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.readByte(); b != '\r'; b = in.readByte()) line.append((char) b);
        in.readByte();
        return line.toString();
    }
}

// Stand-in for the PremiumVanish plugin (not served by any registry): only what the code calls.
package de.myzelyam.premiumvanish.velocity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/**
 * Player counts that leave vanished players out, for backend servers' placeholders. Counts sent
 * to a server are kept in {@link #sentCounts} (server name to the map it was last sent).
 */
public class PlayerCountPlaceholderSupport {

    /** The last count map sent to each backend server, by server name. */
    public final Map<String, Map<String, Integer>> sentCounts = new ConcurrentHashMap<>();

    private final ProxyServer proxy;
    private final Set<UUID> invisiblePlayers;

    PlayerCountPlaceholderSupport(ProxyServer proxy, Set<UUID> invisiblePlayers) {
        this.proxy = proxy;
        this.invisiblePlayers = invisiblePlayers;
    }

    /** For each registered server, how many of its players are not vanished. */
    public Map<String, Integer> getServerPlayerCountWithoutVanishedMap() {
        Map<String, Integer> counts = new HashMap<>();
        for (RegisteredServer server : proxy.getAllServers()) {
            int visible = 0;
            for (Player player : server.getPlayersConnected()) {
                if (!invisiblePlayers.contains(player.getUniqueId())) visible++;
            }
            counts.put(server.getServerInfo().getName(), visible);
        }
        return counts;
    }

    public void sendGlobalPlayerCountToServer(RegisteredServer server, Map<String, Integer> counts) {
        sentCounts.put(server.getServerInfo().getName(), Map.copyOf(counts));
    }
}

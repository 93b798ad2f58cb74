// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.proxy.config.ProxyConfig;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The proxy configuration, set by whoever starts the proxy.
 */
public final class StandInProxyConfig implements ProxyConfig {
    private volatile int showMaxPlayers = 500;
    private final Map<String, List<String>> forcedHosts = new ConcurrentHashMap<>();

    @Override
    public int getShowMaxPlayers() {
        return showMaxPlayers;
    }

    public void setShowMaxPlayers(int showMaxPlayers) {
        this.showMaxPlayers = showMaxPlayers;
    }

    @Override
    public Map<String, List<String>> getForcedHosts() {
        return Map.copyOf(forcedHosts);
    }

    /**
     * Clients that connect through this host name are sent to these servers, tried in order.
     */
    public void setForcedHost(String hostName, List<String> servers) {
        forcedHosts.put(hostName, List.copyOf(servers));
    }
}

// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy.config;

import java.util.List;
import java.util.Map;

/**
 * The proxy's configuration, as far as plugins read it.
 */
public interface ProxyConfig {

    /**
     * The maximum player count shown in the server list.
     */
    int getShowMaxPlayers();

    /**
     * Host name the client connected with, mapped to the servers to try for it, in order.
     */
    Map<String, List<String>> getForcedHosts();
}

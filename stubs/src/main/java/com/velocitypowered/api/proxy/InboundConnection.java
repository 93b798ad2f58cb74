// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.network.ProtocolVersion;
import java.net.InetSocketAddress;
import java.util.Optional;

/**
 * A client connection to the proxy (a server-list ping or a player).
 */
public interface InboundConnection {

    InetSocketAddress getRemoteAddress();

    /**
     * The host name and port the client typed to reach the proxy, if it sent one.
     */
    Optional<InetSocketAddress> getVirtualHost();

    ProtocolVersion getProtocolVersion();
}

// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.InboundConnection;
import java.net.InetSocketAddress;
import java.util.Optional;

/**
 * A client connection that is not (yet) a player, e.g. one asking for the server-list entry.
 *
 * @param virtualHost the address the client typed, or null if it sent none
 */
public record StandInInboundConnection(InetSocketAddress remoteAddress, InetSocketAddress virtualHost,
                                       ProtocolVersion protocolVersion) implements InboundConnection {

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public Optional<InetSocketAddress> getVirtualHost() {
        return Optional.ofNullable(virtualHost);
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }
}

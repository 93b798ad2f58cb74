// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.server.ServerPing;

/**
 * A client asked for the server-list entry; handlers may replace the answer.
 */
public final class ProxyPingEvent {
    private final InboundConnection connection;
    private ServerPing ping;

    public ProxyPingEvent(InboundConnection connection, ServerPing ping) {
        this.connection = connection;
        this.ping = ping;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public ServerPing getPing() {
        return ping;
    }

    public void setPing(ServerPing ping) {
        this.ping = ping;
    }
}

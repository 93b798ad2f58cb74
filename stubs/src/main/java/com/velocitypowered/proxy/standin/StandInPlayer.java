// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.permission.PermissionFunction;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.pointer.Pointers;
import net.kyori.adventure.text.Component;

/**
 * A connected player. It keeps what it is sent; its permissions are the ones granted to it, or
 * come from a permission function set on it.
 */
public final class StandInPlayer extends StandInAudience implements Player {
    private final StandInProxy proxy;
    private final UUID uniqueId;
    private final String username;
    private final InetSocketAddress remoteAddress;
    private final InetSocketAddress virtualHost;
    private final ProtocolVersion protocolVersion;
    private final boolean onlineMode;
    private final Pointers pointers;
    private final Set<String> grantedPermissions = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean active = new AtomicBoolean(true);
    private volatile PermissionFunction permissionFunction;
    private volatile ServerConnection currentServer;
    private volatile long ping;
    private volatile Component disconnectReason;

    /**
     * @param virtualHost the address the client typed, or null if it sent none
     */
    public StandInPlayer(StandInProxy proxy, UUID uniqueId, String username, InetSocketAddress remoteAddress,
                         InetSocketAddress virtualHost, ProtocolVersion protocolVersion, boolean onlineMode) {
        this.proxy = proxy;
        this.uniqueId = uniqueId;
        this.username = username;
        this.remoteAddress = remoteAddress;
        this.virtualHost = virtualHost;
        this.protocolVersion = protocolVersion;
        this.onlineMode = onlineMode;
        this.pointers = Pointers.builder()
                .withStatic(Identity.UUID, uniqueId)
                .withStatic(Identity.NAME, username)
                .build();
    }

    /**
     * A player on the newest version, from 127.0.0.1, without virtual host, in online mode.
     */
    public StandInPlayer(StandInProxy proxy, UUID uniqueId, String username) {
        this(proxy, uniqueId, username, new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565), null,
                ProtocolVersion.MAXIMUM_VERSION, true);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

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

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public long getPing() {
        return ping;
    }

    public void setPing(long ping) {
        this.ping = ping;
    }

    @Override
    public Pointers pointers() {
        return pointers;
    }

    @Override
    public Tristate getPermissionValue(String permission) {
        PermissionFunction function = permissionFunction;
        if (function != null) {
            return function.getPermissionValue(permission);
        }
        return grantedPermissions.contains(permission) ? Tristate.TRUE : Tristate.UNDEFINED;
    }

    public void grantPermission(String permission) {
        grantedPermissions.add(permission);
    }

    /**
     * Answers permission checks with this function from now on (e.g. one a PermissionProvider
     * created); null goes back to the granted permissions.
     */
    public void setPermissionFunction(PermissionFunction permissionFunction) {
        this.permissionFunction = permissionFunction;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(currentServer);
    }

    /**
     * Puts the player on this server; null takes them off any server.
     */
    public void setCurrentServer(RegisteredServer server) {
        this.currentServer = server == null ? null : new StandInServerConnection(this, server);
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
        return new StandInConnectionRequest(proxy, this, server);
    }

    /**
     * Leaves the proxy once: the player is taken off its server and the proxy, and a
     * DisconnectEvent is fired (not awaited).
     */
    @Override
    public void disconnect(Component reason) {
        if (!active.compareAndSet(true, false)) {
            return;
        }
        disconnectReason = reason;
        currentServer = null;
        proxy.unregisterPlayer(this);
        proxy.getEventManager().fire(new DisconnectEvent(this));
    }

    /**
     * False once disconnected.
     */
    public boolean isActive() {
        return active.get();
    }

    /**
     * Why the player was disconnected; null while connected.
     */
    public Component getDisconnectReason() {
        return disconnectReason;
    }

    @Override
    protected void received(Component message) {
        proxy.messageReceived(this, message);
    }

    @Override
    public String toString() {
        return username;
    }
}

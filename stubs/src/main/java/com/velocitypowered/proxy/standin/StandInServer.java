// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.PingOptions;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import java.net.ConnectException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;

/**
 * A registered backend server. There is no real backend behind it: its state (online or not,
 * description, maximum players, version) stands for the backend, pings answer from that state and
 * the proxy's players on it, and plugin messages sent to it are kept.
 */
public final class StandInServer implements RegisteredServer {
    /**
     * A plugin message the server received.
     */
    public record PluginMessage(String channel, byte[] data) {
    }

    private final StandInProxy proxy;
    private final ServerInfo serverInfo;
    private final List<PluginMessage> pluginMessages = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;
    private volatile Component description = Component.text("A Minecraft Server");
    private volatile int maximumPlayers = 20;
    private volatile ProtocolVersion version = ProtocolVersion.MAXIMUM_VERSION;

    StandInServer(StandInProxy proxy, ServerInfo serverInfo) {
        this.proxy = proxy;
        this.serverInfo = serverInfo;
    }

    @Override
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    public Collection<Player> getPlayersConnected() {
        return proxy.getAllPlayers().stream()
                .filter(player -> player.getCurrentServer().map(connection -> connection.getServer() == this).orElse(false))
                .toList();
    }

    @Override
    public CompletableFuture<ServerPing> ping(PingOptions pingOptions) {
        // The PingOptions argument is ignored and the reply reports the version set with
        // setVersion, whereas Velocity pings the backend using the options' protocol version and
        // timeout.
        if (!online) {
            return CompletableFuture.failedFuture(new ConnectException("Connection refused: " + serverInfo.getAddress()));
        }
        Collection<Player> players = getPlayersConnected();
        ServerPing.Builder builder = ServerPing.builder()
                .version(new ServerPing.Version(version.getProtocol(), version.getVersionIntroducedIn()))
                .onlinePlayers(players.size())
                .maximumPlayers(maximumPlayers)
                .description(description);
        players.forEach(player -> builder.samplePlayers(new ServerPing.SamplePlayer(player.getUsername(), player.getUniqueId())));
        return CompletableFuture.completedFuture(builder.build());
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        if (getPlayersConnected().isEmpty()) {
            return false;
        }
        // Velocity sends the message over a connected player's backend connection; this stub only
        // keeps a copy of the bytes for getPluginMessages.
        pluginMessages.add(new PluginMessage(identifier.getId(), data.clone()));
        return true;
    }

    public List<PluginMessage> getPluginMessages() {
        return List.copyOf(pluginMessages);
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * An offline server fails pings and connections.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setDescription(Component description) {
        this.description = description;
    }

    public void setMaximumPlayers(int maximumPlayers) {
        this.maximumPlayers = maximumPlayers;
    }

    public void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "registered server: " + serverInfo;
    }
}

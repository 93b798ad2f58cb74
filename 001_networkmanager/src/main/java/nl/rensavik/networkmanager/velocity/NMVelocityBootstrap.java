/*
 * Velocity entry point that, on proxy initialization, makes sure the data directory exists,
 * fetches runtime libraries into its "libraries" subfolder, and only after that succeeds creates
 * the plugin and its scheduler, then loads and enables it. Guice fills the annotated fields. The
 * remaining methods answer platform queries for shared code, sending player counts and the server
 * name through RedisBungee when that plugin is enabled and through the local proxy otherwise. If
 * library loading fails, plugin and scheduler stay null.
 */
package nl.rensavik.networkmanager.velocity;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.rensavik.networkmanager.api.NetworkManagerPlugin;
import nl.rensavik.networkmanager.api.utils.PlatformType;
import nl.rensavik.networkmanager.common.plugin.Bootstrap;
import nl.rensavik.networkmanager.shaded.org.bstats.velocity.Metrics;
import nl.rensavik.networkmanager.shaded.slimjar.app.builder.ApplicationBuilder;
import nl.rensavik.networkmanager.velocity.utils.VelocityScheduler;

import org.jetbrains.annotations.Nullable;

public class NMVelocityBootstrap implements Bootstrap {

    @Inject
    public ProxyServer proxy;
    @Inject
    @DataDirectory
    public Path configDirectory;
    @Inject
    private Logger logger;
    @Inject
    public Metrics.Factory metricsFactory;
    @Inject
    private Injector injector;
    @Inject
    public PluginContainer pluginContainer;

    /**
     * Null until libraries load successfully in onEnable; onDisable and getPlugin both see that
     * null.
     */
    private NMVelocityPlugin plugin;

    private VelocityScheduler scheduler;

    /**
     * Built lazily on the first getServerId call and reused afterwards.
     */
    private String serverId;

    @Subscribe
    public void onEnable(ProxyInitializeEvent e) {
        // A failure here is only logged; startup still goes on to the library step.
        try {
            if (!Files.isDirectory(configDirectory)) {
                Files.createDirectories(configDirectory);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Unable to create plugin directory", ex);
        }

        // Shadows the field with the same injected logger, read through getLogger.
        var logger = getLogger();

        var dependencyDirectory = new File(configDirectory.toFile(), "libraries");

        logger.log(Level.INFO, "Loading Libraries...");
        logger.log(Level.INFO, "Note: This might take a few minutes on first run. Kindly ensure internet connectivity.");

        var startInstant = Instant.now();

        try {
            // Must finish before the plugin is constructed below.
            ApplicationBuilder
                    .appending("NetworkManager")
                    .downloadDirectoryPath(dependencyDirectory.toPath())
                    .build();

            var endInstant = Instant.now();
            var timeTaken = Duration.between(startInstant, endInstant).toMillis();
            // Milliseconds become fractional seconds, e.g. 2350 ms is logged as 2.35.
            var timeTakenSeconds = timeTaken / 1000.0;
            logger.log(Level.INFO, "Loaded libraries in {0} seconds", timeTakenSeconds);
        } catch (IOException | ReflectiveOperationException | URISyntaxException | NoSuchAlgorithmException | InterruptedException exception) {
            logger.log(Level.SEVERE, "Unable to load dependencies... Please ensure an active Internet connection on first run!", exception);
            // Returning here leaves plugin and scheduler null, so the plugin is never loaded or
            // enabled.
            return;
        }

        plugin = new NMVelocityPlugin(this);
        // The scheduler is built from the plugin, so the plugin has to exist first.
        scheduler = new VelocityScheduler(plugin);

        plugin.load();
        plugin.enable();
    }

    @Subscribe
    public void onDisable(ProxyShutdownEvent e) {
        // The plugin is not created when loading the libraries failed
        if (plugin != null) {
            plugin.disable();
        }
    }

    @Override
    public NetworkManagerPlugin getPlugin() {
        return plugin;
    }

    @Override
    public Path getDataDirectory() {
        // Absolute even when the injected directory path is relative.
        return configDirectory.toAbsolutePath();
    }

    @Override
    public VelocityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public String getVersion() {
        // Falls back to "unknown" when the plugin description declares no version.
        return pluginContainer.getDescription().getVersion().orElse("unknown");
    }

    @Override
    public String getServerName() {
        // With RedisBungee enabled this is RedisBungee's proxy id; otherwise it is the platform's
        // friendly name, which is the same on every proxy without it.
        return (isRedisBungeeEnabled()) ? RedisBungeeWrapper.getRedisBungee().getProxyId() : getPlatformType().getFriendlyName();
    }

    @Override
    public int getMaxPlayers() {
        return proxy.getConfiguration().getShowMaxPlayers();
    }

    @Override
    public String getServerId() {
        if (serverId == null) {
            // The parentheses make the random 0–4999 and the epoch millis add numerically before
            // string concatenation, e.g. name "Velocity", random 12, time 1000 gives
            // "Velocity1012"; once cached, later RedisBungee changes do not alter it.
            serverId = getServerName() + (ThreadLocalRandom.current().nextInt(5000) + new Date().getTime());
        }
        return serverId;
    }

    @Override
    public PlatformType getPlatformType() {
        return PlatformType.VELOCITY;
    }

    @Override
    public String getPlatformName() {
        return getPlatformType().getFriendlyName();
    }

    @Override
    public String getPlatformVersion() {
        return proxy.getVersion().getVersion();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public int getOnlinePlayersCount() {
        // A count from RedisBungee when it is enabled, else only this proxy's connected players.
        return (isRedisBungeeEnabled()) ? RedisBungeeWrapper.getRedisBungee().getPlayerCount() : proxy.getPlayerCount();
    }

    @Override
    public Map<UUID, String> getOnlinePlayers() {
        // Always limited to this proxy, even with RedisBungee enabled; each call builds a new map.
        var players = new HashMap<UUID, String>();
        for (Player player : proxy.getAllPlayers()) {
            players.put(player.getUniqueId(), player.getUsername());
        }
        return players;
    }

    @Override
    public int getOnlinePlayersOnServerCount(String serverName) {
        if (isRedisBungeeEnabled()) {
            // Uses the size of the player set RedisBungee reports for that server name.
            return RedisBungeeWrapper.getRedisBungee().getPlayersOnServer(serverName).size();
        } else {
            // A server name this proxy doesn't know yields 0 rather than an error.
            RegisteredServer registeredServer = proxy.getServer(serverName).orElse(null);
            return registeredServer != null ? registeredServer.getPlayersConnected().size() : 0;
        }
    }

    @Override
    public boolean isPlayerOnline(UUID uuid, boolean tryRedisBungee) {
        // RedisBungee is consulted only when the caller asks for it and it is enabled; otherwise
        // the local proxy decides.
        return (tryRedisBungee && isRedisBungeeEnabled()) ? RedisBungeeWrapper.getRedisBungee().isPlayerOnline(uuid) : proxy.getPlayer(uuid).isPresent();
    }

    @Override
    public boolean isPlayerOnline(UUID uuid) {
        return proxy.getPlayer(uuid).isPresent();
    }

    @Override
    public boolean isPlayerOnline(String name) {
        return proxy.getPlayer(name).isPresent();
    }

    @Override
    @Nullable
    public UUID getPlayerUUID(String name) {
        return proxy.getPlayer(name).map(Player::getUniqueId).orElse(null);
    }

    @Override
    @Nullable
    public String getPlayerName(UUID uuid) {
        return proxy.getPlayer(uuid).map(Player::getUsername).orElse(null);
    }

    @Override
    public int getPlayerPing(UUID uuid) {
        // A player not on this proxy reports 0; the long ping is narrowed to int.
        return proxy.getPlayer(uuid).map(Player::getPing).orElse(0L).intValue();
    }

    @Override
    public boolean isPluginLoaded(String pluginName) {
        // Lowercased before lookup, so "RedisBungee" and "redisbungee" find the same plugin id.
        return proxy.getPluginManager().isLoaded(pluginName.toLowerCase());
    }

    @Override
    public boolean isPluginEnabled(String pluginName) {
        var pluginContainer = getPlugin(pluginName.toLowerCase());
        // Enabled means loaded, found, and holding a plugin instance; a container with no instance
        // counts as not enabled.
        return isPluginLoaded(pluginName.toLowerCase()) && pluginContainer != null && pluginContainer.getInstance().isPresent();
    }

    @Override
    @Nullable
    public PluginContainer getPlugin(String pluginName) {
        return proxy.getPluginManager().getPlugin(pluginName.toLowerCase()).orElse(null);
    }

    public Injector getInjector() {
        return injector;
    }

    private boolean isRedisBungeeEnabled() {
        // Evaluated again on every query, not cached.
        return isPluginEnabled("redisbungee");
    }
}

// A stand-in runner doing the proxy's part (not the real Velocity proxy): it starts the plugin on StandInProxy.
package com.velocitypowered.proxy.standin;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.imaginarycode.minecraft.redisbungee.RedisBungeeAPI;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.permission.PermissionsSetupEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.permission.PermissionProvider;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import de.myzelyam.api.vanish.VelocityVanishAPI;
import de.myzelyam.premiumvanish.velocity.PremiumVanishVelocity;
import de.simonsator.partyandfriends.velocity.api.events.message.FriendMessageEvent;
import de.simonsator.partyandfriends.velocity.api.events.message.PartyMessageEvent;
import de.simonsator.partyandfriends.velocity.api.pafplayers.OnlinePAFPlayer;
import de.simonsator.partyandfriends.velocity.api.pafplayers.PAFPlayer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.LoggerFactory;

/**
 * Starts the plugin the way the Velocity proxy does and then plays the proxy's part for one
 * action a line. It injects the @Inject fields of {@code NMVelocityBootstrap} with Guice (proxy,
 * data directory, loggers, bStats' Metrics.Factory, injector, plugin container), registers it as a
 * listener and waits for ProxyInitializeEvent to be handled. Servers named in the [servers] table of
 * a velocity.toml in the proxy's directory are registered before that, as Velocity does.
 *
 * <p>Input, one action a line (words separated by spaces):
 * <pre>
 * server &lt;name&gt; [port]              register a backend server (127.0.0.1, port 25566 and up by default)
 * join &lt;player&gt; [server] [op]       a player logs in and is sent to the initial (or given) server;
 *                                   op: every permission unless the plugin installs its own provider
 * chat &lt;player&gt; &lt;message&gt;           the player chats; allowed chat reaches the players on the same server
 * cmd &lt;player&gt; &lt;command line&gt;      the player types a command (unknown ones go to the backend: nothing printed)
 * console &lt;command line&gt;            the console types a command
 * ping [address]                    a server-list ping (address: the host[:port] the client typed)
 * switch &lt;player&gt; &lt;server&gt;          the player moves to another server
 * kick &lt;player&gt; &lt;server&gt; [reason]   the server kicks the player
 * quit &lt;player&gt;                     the player leaves
 * wait &lt;millis&gt;                     let asynchronous work finish
 * paf &lt;player&gt; party &lt;message&gt;     PartyAndFriends: the player writes to their party (PartyMessageEvent)
 * paf &lt;player&gt; friend &lt;name&gt; &lt;message&gt;  PartyAndFriends: the player writes to a friend (FriendMessageEvent)
 * vanish &lt;player&gt; [off]             PremiumVanish: the player vanishes (off: reappears)
 * luckperms user|group &lt;name&gt; parent &lt;group&gt; [key=value ...]   LuckPerms: the user or group inherits the
 *                                   group in those contexts (none: in every context); also
 *                                   ... permission &lt;node&gt; [key=value ...] and ... meta &lt;key&gt; &lt;value&gt;
 *                                   (prefix and suffix are meta keys)
 * ultrapermissions user &lt;player&gt; group &lt;group&gt;   UltraPermissions: the user joins the group; also
 *                                   user &lt;player&gt; prefix|suffix &lt;text&gt;, user &lt;player&gt; permission &lt;node&gt; [false]
 *                                   and group &lt;group&gt; prefix|suffix|server &lt;value&gt;
 * # comment
 * </pre>
 * Other plugins on the proxy: the system property {@code standin.plugins} names them, separated by
 * commas (PartyAndFriends, PremiumVanish, LuckPerms, MiniPlaceholders, UltraPermissions); they are
 * loaded before the plugin starts, PremiumVanish with its {@code VelocityVanishAPI} plugin, LuckPerms
 * with its stand-in registered with {@code LuckPermsProvider}, UltraPermissions with its API.
 * At the end of the input the players are disconnected, ProxyShutdownEvent is posted and the
 * scheduler stopped.
 *
 * <p>Output: every message a player or the console receives, as {@code [name] plain text}
 * ({@code [console] ...} for the console), as it arrives; {@code [name] disconnected: reason}
 * when a player is sent off the proxy; {@code [ping] ...} for a ping answer; every line of a
 * message of several lines gets the tag. Log lines go to stderr. HTTP(S) requests of the plugin to hosts other than this machine are sent to a closed
 * local port, so nothing leaves the machine.
 *
 * <p>With the system property {@code standin.redisbungee} set to a proxy id, the RedisBungee
 * plugin is installed too, with that proxy id, sharing its players with the other proxies that
 * use the local Redis (127.0.0.1:6379).
 */
public final class ProxyRunner {
    private static final String BOOTSTRAP_CLASS = "nl.rensavik.networkmanager.velocity.NMVelocityBootstrap";
    private static final String PLUGIN_ID = "networkmanager";
    private static final long ACTION_TIMEOUT_SECONDS = 30;

    private final Path dataDirectory;
    private final PrintStream out;
    private StandInProxy proxy;
    private StandInPlugins plugins;
    private Object bootstrap;
    private int nextServerPort = 25566;

    public ProxyRunner(Path dataDirectory, PrintStream out) {
        this.dataDirectory = dataDirectory;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        setPropertyIfAbsent("org.slf4j.simpleLogger.showDateTime", "true");
        setPropertyIfAbsent("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss");
        setPropertyIfAbsent("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s - %5$s%6$s%n");
        ProxyRunner runner = new ProxyRunner(Path.of(args.length > 0 ? args[0] : "run/plugins/networkmanager"), System.out);
        runner.start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                runner.handle(line);
            }
        }
        runner.shutdown();
        System.exit(0);
    }

    private static void setPropertyIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    public StandInProxy getProxy() {
        return proxy;
    }

    /**
     * Builds the proxy, creates and injects the plugin's main class and posts ProxyInitializeEvent.
     */
    public void start() throws Exception {
        keepRequestsLocal();
        writeBStatsConfig();
        proxy = new StandInProxy();
        proxy.setMessageListener(this::print);
        plugins = new StandInPlugins(proxy);
        registerConfiguredServers();
        proxy.getEventManager().register(this, new ClientView());
        String redisBungeeProxyId = System.getProperty("standin.redisbungee");
        if (redisBungeeProxyId != null) {
            RedisBungeeAPI redisBungee = new RedisBungeeAPI(redisBungeeProxyId, new InetSocketAddress(InetAddress.getLoopbackAddress(), 6379));
            proxy.getPluginManager().addPlugin(new StandInPluginContainer("redisbungee", null, redisBungee));
            proxy.getEventManager().register(redisBungee, new RedisBungeeListener(redisBungee));
        }
        loadOtherPlugins();

        Class<?> mainClass = Class.forName(BOOTSTRAP_CLASS);
        bootstrap = mainClass.getDeclaredConstructor().newInstance();
        StandInPluginContainer container = new StandInPluginContainer(PLUGIN_ID, pluginVersion(mainClass), bootstrap);
        proxy.getPluginManager().addPlugin(container);
        Path pluginDirectory = dataDirectory;
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(proxy);
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginDirectory);
                bind(org.slf4j.Logger.class).toInstance(LoggerFactory.getLogger(PLUGIN_ID));
                bind(PluginContainer.class).toInstance(container);
                bind(PluginDescription.class).toInstance(container);
            }
        });
        // Guice itself supplies the Injector and a java.util.logging.Logger; Metrics.Factory has an
        // @Inject constructor.
        injector.injectMembers(bootstrap);

        proxy.getEventManager().register(bootstrap, bootstrap);
        proxy.getEventManager().fire(new ProxyInitializeEvent()).join();
        awaitIdle();
    }

    /**
     * Runs one input line (see the class comment).
     */
    public void handle(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split(" +");
        try {
            switch (words[0]) {
                case "server" -> registerServer(words[1], words.length > 2 ? Integer.parseInt(words[2]) : nextServerPort++);
                case "join" -> join(words);
                case "chat" -> chat(player(words[1]), rest(trimmed, 2));
                case "cmd" -> command(player(words[1]), rest(trimmed, 2));
                case "console" -> command(proxy.getConsoleCommandSource(), rest(trimmed, 1));
                case "ping" -> ping(words.length > 1 ? words[1] : null);
                case "switch" -> connect(player(words[1]), server(words[2]));
                case "kick" -> kick(player(words[1]), server(words[2]), words.length > 3 ? rest(trimmed, 3) : null);
                case "quit" -> player(words[1]).disconnect(null);
                case "wait" -> Thread.sleep(Long.parseLong(words[1]));
                case "paf" -> pafMessage(player(words[1]), words);
                case "vanish", "luckperms", "ultrapermissions" -> plugins.handle(words, trimmed);
                default -> throw new IllegalArgumentException("unknown action '" + words[0] + "'");
            }
            awaitIdle();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("[runner] missing argument: " + trimmed);
        } catch (Exception e) {
            System.err.println("[runner] " + trimmed + ": " + e);
        }
    }

    /**
     * Disconnects the players, posts ProxyShutdownEvent, then stops the scheduler and event threads.
     */
    public void shutdown() {
        for (Player player : proxy.getAllPlayers()) {
            player.disconnect(Component.text("Proxy shutting down."));
        }
        awaitIdle();
        proxy.getEventManager().fire(new ProxyShutdownEvent()).join();
        proxy.shutdown();
    }

    /**
     * As Velocity registers the servers of its velocity.toml before any plugin starts: each
     * {@code name = "host:port"} line of the [servers] table of velocity.toml in the proxy's
     * directory (two levels above the data directory), if that file exists. The host is not used:
     * every server is on this machine.
     */
    private void registerConfiguredServers() throws IOException {
        Path file = dataDirectory.toAbsolutePath().getParent().getParent().resolve("velocity.toml");
        if (!Files.exists(file)) {
            return;
        }
        boolean inServers = false;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                inServers = trimmed.equals("[servers]");
            } else if (inServers && trimmed.matches("[\\w-]+\\s*=\\s*\"[^\"]*:\\d+\"")) {
                String name = trimmed.substring(0, trimmed.indexOf('=')).trim();
                registerServer(name, Integer.parseInt(trimmed.substring(trimmed.lastIndexOf(':') + 1, trimmed.length() - 1)));
            }
        }
    }

    private void registerServer(String name, int port) {
        proxy.registerServer(new ServerInfo(name, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
    }

    /**
     * The login sequence: PermissionsSetupEvent, LoginEvent, PostLoginEvent,
     * PlayerChooseInitialServerEvent and the connection to the initial server.
     */
    private void join(String[] words) {
        String name = words[1];
        boolean op = Arrays.asList(words).subList(2, words.length).contains("op");
        String serverName = words.length > 2 && !words[2].equals("op") ? words[2] : null;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(proxy, uuid, name);

        PermissionProvider defaults = subject -> permission -> op ? Tristate.TRUE : Tristate.UNDEFINED;
        PermissionsSetupEvent setup = proxy.getEventManager().fire(new PermissionsSetupEvent(player, defaults)).join();
        player.setPermissionFunction(setup.createFunction(player));

        LoginEvent login = proxy.getEventManager().fire(new LoginEvent(player)).join();
        if (!login.getResult().isAllowed()) {
            player.disconnect(login.getResult().getReasonComponent().orElse(Component.text("You are not allowed to join.")));
            return;
        }
        proxy.registerPlayer(player);
        proxy.getEventManager().fire(new PostLoginEvent(player)).join();

        RegisteredServer initial = serverName != null ? server(serverName)
                : proxy.getAllServers().stream().findFirst().orElse(null);
        PlayerChooseInitialServerEvent choose = proxy.getEventManager()
                .fire(new PlayerChooseInitialServerEvent(player, initial)).join();
        if (!player.isActive()) {
            return;
        }
        Optional<RegisteredServer> chosen = choose.getInitialServer();
        if (chosen.isEmpty()) {
            player.disconnect(Component.text("No available servers."));
            return;
        }
        ConnectionRequestBuilder.Result result = connectionResult(player, chosen.get());
        if (!result.isSuccessful() && player.getCurrentServer().isEmpty()) {
            player.disconnect(result.getReasonComponent().orElse(Component.text("Unable to connect to "
                    + chosen.get().getServerInfo().getName() + ".")));
        }
    }

    private void chat(StandInPlayer player, String message) {
        PlayerChatEvent event = proxy.getEventManager().fire(new PlayerChatEvent(player, message)).join();
        PlayerChatEvent.ChatResult result = event.getResult();
        if (!result.isAllowed()) {
            return;
        }
        Component line = Component.text(player.getUsername() + ": " + result.getMessage().orElse(message));
        player.getCurrentServer().ifPresent(connection -> connection.getServer().getPlayersConnected()
                .forEach(receiver -> receiver.sendMessage(line)));
    }

    private void command(CommandSource source, String commandLine) {
        try {
            proxy.getCommandManager().executeAsync(source, commandLine).get(ACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("[runner] command '" + commandLine + "' of " + source + " failed: " + e);
        }
    }

    private void ping(String address) {
        InetSocketAddress virtualHost = null;
        if (address != null) {
            int colon = address.lastIndexOf(':');
            virtualHost = colon < 0 ? InetSocketAddress.createUnresolved(address, 25565)
                    : InetSocketAddress.createUnresolved(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        }
        ProtocolVersion version = ProtocolVersion.MAXIMUM_VERSION;
        StandInInboundConnection connection = new StandInInboundConnection(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000), virtualHost, version);
        ServerPing defaultPing = ServerPing.builder()
                .version(new ServerPing.Version(version.getProtocol(), proxy.getVersion().getName() + " " + version.getVersionIntroducedIn()))
                .onlinePlayers(proxy.getPlayerCount())
                .maximumPlayers(proxy.getConfiguration().getShowMaxPlayers())
                .description(Component.text("A Velocity Server"))
                .build();
        ServerPing ping = proxy.getEventManager().fire(new ProxyPingEvent(connection, defaultPing)).join().getPing();
        String players = ping.getPlayers().map(counts -> counts.getOnline() + "/" + counts.getMax()).orElse("-");
        print("ping", plain(ping.getDescriptionComponent()) + " | players " + players
                + " | version " + ping.getVersion().getName());
    }

    /**
     * The other plugins the property names, each with an instance; PremiumVanish's is also the
     * one its API hands out.
     */
    private void loadOtherPlugins() throws ReflectiveOperationException {
        for (String id : System.getProperty("standin.plugins", "").split(",")) {
            String name = id.trim();
            if (name.isEmpty()) {
                continue;
            }
            Object instance = new Object();
            if (name.equalsIgnoreCase("PremiumVanish")) {
                PremiumVanishVelocity premiumVanish = new PremiumVanishVelocity(proxy);
                VelocityVanishAPI.setPlugin(premiumVanish);
                instance = premiumVanish;
            }
            Object started = plugins.start(name);
            if (started != null) {
                instance = started;
            }
            proxy.getPluginManager().addPlugin(new StandInPluginContainer(name, "standin", instance));
        }
    }

    /**
     * PartyAndFriends delivers a party or friend message and fires its event.
     */
    private void pafMessage(StandInPlayer player, String[] words) {
        OnlinePAFPlayer sender = new OnlinePAFPlayer(player);
        if (words[2].equals("party")) {
            proxy.getEventManager().fire(new PartyMessageEvent(sender, String.join(" ", Arrays.copyOfRange(words, 3, words.length)))).join();
        } else if (words[2].equals("friend")) {
            UUID receiver = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[3]).getBytes(StandardCharsets.UTF_8));
            proxy.getEventManager().fire(new FriendMessageEvent(sender, new PAFPlayer(receiver, words[3]),
                    String.join(" ", Arrays.copyOfRange(words, 4, words.length)))).join();
        } else {
            throw new IllegalArgumentException("paf: party or friend, not '" + words[2] + "'");
        }
    }

    private void connect(StandInPlayer player, RegisteredServer server) {
        ConnectionRequestBuilder.Result result = connectionResult(player, server);
        if (!result.isSuccessful()) {
            result.getReasonComponent().ifPresent(player::sendMessage);
        }
    }

    private ConnectionRequestBuilder.Result connectionResult(StandInPlayer player, RegisteredServer server) {
        return player.createConnectionRequest(server).connect().join();
    }

    /**
     * As Velocity: kicked from the current server, the player is sent to the next server to try if
     * there is one, otherwise disconnected; the event's result decides.
     */
    private void kick(StandInPlayer player, RegisteredServer server, String reason) {
        Component reasonComponent = reason == null ? null : Component.text(reason);
        Component disconnectReason = reasonComponent != null ? reasonComponent
                : Component.text("You were kicked from " + server.getServerInfo().getName() + ".");
        KickedFromServerEvent.ServerKickResult initial = proxy.getAllServers().stream()
                .filter(other -> other != server)
                .findFirst()
                .<KickedFromServerEvent.ServerKickResult>map(KickedFromServerEvent.RedirectPlayer::create)
                .orElseGet(() -> KickedFromServerEvent.DisconnectPlayer.create(disconnectReason));
        KickedFromServerEvent event = proxy.getEventManager()
                .fire(new KickedFromServerEvent(player, server, reasonComponent, false, initial)).join();
        KickedFromServerEvent.ServerKickResult result = event.getResult();
        if (result instanceof KickedFromServerEvent.DisconnectPlayer disconnect) {
            player.disconnect(disconnect.getReasonComponent());
        } else if (result instanceof KickedFromServerEvent.RedirectPlayer redirect) {
            ConnectionRequestBuilder.Result connected = connectionResult(player, redirect.getServer());
            if (!connected.isSuccessful()) {
                player.disconnect(connected.getReasonComponent().orElse(disconnectReason));
            }
        }
    }

    private StandInPlayer player(String name) {
        return (StandInPlayer) proxy.getPlayer(name).orElseThrow(() -> new IllegalArgumentException("no player " + name + " online"));
    }

    private RegisteredServer server(String name) {
        return proxy.getServer(name).orElseThrow(() -> new IllegalArgumentException("no server " + name + " registered"));
    }

    /**
     * The line after its first words.
     */
    static String rest(String line, int skipWords) {
        String[] parts = line.split(" +", skipWords + 1);
        if (parts.length <= skipWords) {
            throw new IllegalArgumentException("missing argument");
        }
        return parts[skipWords];
    }

    private void awaitIdle() {
        try {
            proxy.getEventManager().awaitIdle(ACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void print(CommandSource recipient, Component message) {
        print(name(recipient), plain(message));
    }

    /**
     * Each line of a text that has several gets the tag.
     */
    private void print(String tag, String text) {
        StringBuilder lines = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            lines.append('[').append(tag).append("] ").append(line).append(System.lineSeparator());
        }
        out.print(lines);
        out.flush();
    }

    private static String name(CommandSource source) {
        return source instanceof Player player ? player.getUsername() : "console";
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * What the player's client shows when the proxy sends it off.
     */
    public final class ClientView {
        @Subscribe(order = PostOrder.LAST)
        public void onDisconnect(DisconnectEvent event) {
            if (event.getPlayer() instanceof StandInPlayer player && player.getDisconnectReason() != null) {
                print(player.getUsername(), "disconnected: " + plain(player.getDisconnectReason()));
            }
        }
    }

    /**
     * What RedisBungee records of this proxy's players for the whole network.
     */
    public record RedisBungeeListener(RedisBungeeAPI api) {
        @Subscribe(order = PostOrder.LAST)
        public void onLogin(LoginEvent event) {
            if (event.getResult().isAllowed()) {
                api.playerOnline(event.getPlayer().getUniqueId(), event.getPlayer().getUsername());
            }
        }

        @Subscribe(order = PostOrder.FIRST)
        public void onServerConnected(ServerConnectedEvent event) {
            api.playerServer(event.getPlayer().getUniqueId(), event.getServer().getServerInfo().getName());
        }

        /** Early, so that the plugins' later disconnect handlers see the player gone from the network. */
        @Subscribe(order = PostOrder.EARLY)
        public void onDisconnect(DisconnectEvent event) {
            api.playerOffline(event.getPlayer().getUniqueId());
        }

        @Subscribe(order = PostOrder.LAST)
        public void onShutdown(ProxyShutdownEvent event) {
            api.proxyStopped();
        }
    }

    /**
     * bStats for Velocity keeps its settings in {@code <data directory parent>/bStats/config.txt};
     * the proxy owner turns submission off there.
     */
    private void writeBStatsConfig() throws IOException {
        Path config = dataDirectory.toAbsolutePath().getParent().resolve("bStats").resolve("config.txt");
        List<String> lines = new ArrayList<>();
        if (Files.exists(config)) {
            for (String line : Files.readAllLines(config)) {
                if (!line.startsWith("enabled=")) {
                    lines.add(line);
                }
            }
        }
        if (lines.stream().noneMatch(line -> line.startsWith("server-uuid="))) {
            lines.add("server-uuid=" + UUID.randomUUID());
        }
        lines.add(0, "enabled=false");
        Files.createDirectories(config.getParent());
        Files.write(config, lines);
    }

    /**
     * HTTP(S) requests to any host but this machine go to a closed local port and fail there.
     */
    private static void keepRequestsLocal() {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                boolean web = scheme.equals("http") || scheme.equals("https");
                return List.of(web && !isLocal(uri.getHost()) ? nowhere : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static boolean isLocal(String host) {
        return host != null && (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1"));
    }

    /**
     * The version from the plugin jar's Maven metadata; empty when run from class directories.
     */
    private static String pluginVersion(Class<?> mainClass) {
        try (InputStream in = mainClass.getResourceAsStream("/META-INF/maven/nl.rensavik.networkmanager/networkmanager/pom.properties")) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        } catch (IOException e) {
            return null;
        }
    }
}

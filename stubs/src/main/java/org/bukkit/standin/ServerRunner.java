// A stand-in runner doing the server's part (not a real Paper server): it starts the plugin on the stand-in Bukkit Server.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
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
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.renderer.TranslatableComponentRenderer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.TranslationRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Starts the NetworkManager plugin the way a Paper server does and then plays the server's part
 * for one action a line. It creates the plugin's main class as the server's plugin loader would,
 * handing it its data folder (extension jars go in its {@code extensions/}), calls onLoad and
 * enables it through the plugin manager, under the name "NetworkManager".
 *
 * <p>Input, one action a line (words separated by spaces):
 * <pre>
 * join &lt;player&gt; [op]              a player joins (op: an operator, who holds every permission)
 * move &lt;player&gt;                   the player moves
 * chat &lt;player&gt; &lt;message&gt;         the player chats; what is not cancelled reaches the chat's viewers
 * cmd &lt;player&gt; &lt;command line&gt;    the player types a command
 * click &lt;player&gt; &lt;slot&gt;           the player clicks a slot of the menu they have open
 * quit &lt;player&gt;                   the player leaves
 * papi &lt;player&gt; &lt;text&gt;            the text through PlaceholderAPI for the player, printed as [papi] text
 * wait &lt;millis&gt;                   let asynchronous work finish
 * # comment
 * </pre>
 * At the end of the input the plugin is disabled.
 *
 * <p>Output: every message a player or the console receives, as {@code [name] plain text}
 * ({@code [console] ...} for the console), as it arrives; {@code [name] disconnected: reason}
 * when a player is kicked; every line of a message of several
 * lines gets the tag. Log lines go to stderr. HTTP(S) requests of the plugin to hosts other than
 * this machine are sent to a closed local port, so nothing leaves the machine.
 */
public final class ServerRunner {
    private static final String PLUGIN_CLASS = "nl.rensavik.networkmanager.spigot.NetworkManager";
    private static final String PLUGIN_NAME = "NetworkManager";
    /** Vanilla's chat line, which Paper's default chat renderer produces. */
    private static final TranslatableComponentRenderer<Locale> RENDERER;

    static {
        TranslationRegistry vanilla = TranslationRegistry.create(Key.key("standin", "vanilla"));
        vanilla.register("chat.type.text", Locale.ROOT, new MessageFormat("<{0}> {1}", Locale.ROOT));
        RENDERER = TranslatableComponentRenderer.usingTranslationSource(vanilla);
    }

    private final Path dataDirectory;
    private final PrintStream out;
    private Server server;
    private Plugin plugin;

    public ServerRunner(Path dataDirectory, PrintStream out) {
        this.dataDirectory = dataDirectory;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        setPropertyIfAbsent("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s - %5$s%6$s%n");
        ServerRunner runner = new ServerRunner(Path.of(args.length > 0 ? args[0] : "run/plugins/NetworkManager"), System.out);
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

    public Server getServer() {
        return server;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Builds the server, creates the plugin with its data folder, loads and enables it.
     */
    public void start() throws Exception {
        keepRequestsLocal();
        server = new Server();
        server.setMessageListener(this::print);
        server.setKickListener((player, reason) -> print(player.getName(), "disconnected: " + plain(reason)));
        Bukkit.setServer(server);

        File dataFolder = dataDirectory.toAbsolutePath().toFile();
        plugin = (Plugin) Class.forName(PLUGIN_CLASS).getConstructor(File.class).newInstance(dataFolder);
        if (!PLUGIN_NAME.equals(plugin.getName())) {
            throw new IllegalStateException("the plugin calls itself " + plugin.getName() + ", not " + PLUGIN_NAME);
        }
        plugin.onLoad();
        server.getPluginManager().enablePlugin(plugin);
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
                case "join" -> join(words[1], Arrays.asList(words).subList(2, words.length).contains("op"));
                case "move" -> server.getPluginManager().callEvent(new PlayerMoveEvent(player(words[1])));
                case "chat" -> chat(player(words[1]), rest(trimmed, 2));
                case "cmd" -> command(player(words[1]), rest(trimmed, 2));
                case "click" -> server.getPluginManager().callEvent(new InventoryClickEvent(player(words[1]), Integer.parseInt(words[2])));
                case "quit" -> quit(player(words[1]));
                case "papi" -> print("papi", PlaceholderAPI.setPlaceholders(player(words[1]), rest(trimmed, 2)));
                case "wait" -> Thread.sleep(Long.parseLong(words[1]));
                default -> throw new IllegalArgumentException("unknown action '" + words[0] + "'");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("[runner] missing argument: " + trimmed);
        } catch (Exception e) {
            System.err.println("[runner] " + trimmed + ": " + e);
        }
    }

    /**
     * Disables the plugin, as the server does when it stops.
     */
    public void shutdown() {
        server.getPluginManager().disablePlugin(plugin);
    }

    /**
     * The player is online from here on and PlayerJoinEvent is called. The unique id is the one an
     * offline-mode proxy gives the name, so the player is the same as on the stand-in proxy.
     */
    private void join(String name, boolean op) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(uuid, name);
        player.setOp(op);
        server.addPlayer(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.removePlayer(player);
    }

    /**
     * As Paper: AsyncPlayerChatEvent with every online player as recipient, then AsyncChatEvent
     * with those recipients and the console as viewers, carrying the first event's cancellation.
     * Unless cancelled, each viewer gets the line the event's renderer makes for them.
     */
    private void chat(Player player, String message) {
        Set<Player> recipients = new LinkedHashSet<>(server.getOnlinePlayers());
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(player, message, recipients);
        server.getPluginManager().callEvent(legacy);

        Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        viewers.add(server.getConsoleSender());
        AsyncChatEvent chat = new AsyncChatEvent(player, viewers, Component.text(legacy.getMessage()));
        chat.setCancelled(legacy.isCancelled());
        server.getPluginManager().callEvent(chat);
        if (chat.isCancelled()) {
            return;
        }
        for (Audience viewer : List.copyOf(chat.viewers())) {
            viewer.sendMessage(chat.renderer().render(player, Component.text(player.getName()), chat.message(), viewer));
        }
    }

    /** As the server answers a command no plugin has. */
    private void command(Player player, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (!server.dispatchCommand(player, line)) {
            player.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        }
    }

    private Player player(String name) {
        return server.getOnlinePlayers().stream()
                .filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name + " online"));
    }

    /**
     * The line after its first words.
     */
    private static String rest(String line, int skipWords) {
        String[] parts = line.split(" +", skipWords + 1);
        if (parts.length <= skipWords) {
            throw new IllegalArgumentException("missing argument");
        }
        return parts[skipWords];
    }

    private void print(CommandSender recipient, Component message) {
        String tag = recipient instanceof Player player ? player.getName() : "console";
        print(tag, plain(message));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(RENDERER.render(component, Locale.ROOT));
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
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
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
}

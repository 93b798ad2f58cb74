// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * A player. It is online while the current {@link Server} lists it. Two instances with the same
 * unique id are equal.
 */
public class Player extends CommandSender implements OfflinePlayer {

    private final UUID uniqueId;
    private final String name;
    private final Set<String> customChatCompletions = ConcurrentHashMap.newKeySet();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, List<byte[]>> pluginMessagesSent = new ConcurrentHashMap<>();

    public Player(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        Server server = Bukkit.getServer();
        return server != null && server.getPlayer(uniqueId) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    /** Paper: extra words offered in this player's chat tab completion. */
    public void addCustomChatCompletions(Collection<String> completions) {
        customChatCompletions.addAll(completions);
    }

    public void removeCustomChatCompletions(Collection<String> completions) {
        customChatCompletions.removeAll(completions);
    }

    public Set<String> getCustomChatCompletions() {
        return Collections.unmodifiableSet(customChatCompletions);
    }

    /** The values stored under this key, one per owning plugin; empty when there are none. */
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    /** Stores a value under the key, replacing the one its owning plugin stored before. */
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        values.removeIf(existing -> Objects.equals(existing.getOwningPlugin(), value.getOwningPlugin()));
        values.add(value);
    }

    /** Sends the player off the server with the reason (see {@link Server#kickPlayer}). */
    public void kick(Component reason) {
        Server server = Bukkit.getServer();
        if (server != null && isOnline()) server.kickPlayer(this, reason);
    }

    /** Milliseconds of the last keep-alive round trip; the stand-in has no connection, so 0. */
    public int getPing() {
        return 0;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * A plugin message to the other end of this player's connection (the proxy); the stand-in
     * keeps it, see {@link #getPluginMessagesSent}.
     */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        pluginMessagesSent.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(message.clone());
    }

    /** The plugin messages sent through this player's connection on the channel, oldest first. */
    public List<byte[]> getPluginMessagesSent(String channel) {
        return new ArrayList<>(pluginMessagesSent.getOrDefault(channel, List.of()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player && ((Player) o).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "Player{name=" + name + ", uuid=" + uniqueId + "}";
    }
}
